/*
 * Formats a LocalDateTime as day-month-year with 24-hour time, so 2024-02-01T10:00 becomes
 * "01-02-2024 10:00:00"; a null argument throws NullPointerException.
 */
package com.lanvedor.tws2.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateUtils {

    private static final DateTimeFormatter DD_MM_YYYY_HH_MM_SS = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");

    public static String getDateStringDDMMYYYY_HHMMSS(LocalDateTime dateTime) {
        return dateTime.format(DD_MM_YYYY_HH_MM_SS);
    }
}
