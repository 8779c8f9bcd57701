/*
 * Static string helpers, plus a filler that turns sparse per-day counts into a continuous daily
 * series.
 */
package com.lanvedor.tws2.utils;

import com.lanvedor.tws2.DTO.DailyCountDTO;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Utils {


    /**
     * Keeps the first limit characters; null passes through, and a negative limit on a longer
     * string throws.
     */
    public static String truncateString(String input, int limit) {
        if (input != null && input.length() > limit) {
            return input.substring(0, limit);
        }
        return input;
    }

    public static String cleanString(String input) {
        if (input == null) {
            return "";
        }
        // Tabs and line breaks become spaces, then whitespace runs collapse, so "a\t\n b" gives "a
        // b".
        return input.replaceAll("[\\t\\n\\r]", " ").replaceAll("\\s{2,}", " ").trim();
    }

    public static List<DailyCountDTO> completarDiasFaltantes(List<DailyCountDTO> resultados, LocalDate inicio, LocalDate fin) {

        // Duplicate dates in the results make toMap throw.
        Map<String, Long> map = resultados.stream()
                .collect(Collectors.toMap(DailyCountDTO::getDate, DailyCountDTO::getTotal));

        List<DailyCountDTO> resultadoCompleto = new ArrayList<>();
        LocalDate actual = inicio;
        // Both ends are included and missing days get 0; inicio after fin yields an empty list.
        while (!actual.isAfter(fin)) {
            String fechaStr = actual.toString();
            long total = map.getOrDefault(fechaStr, 0L);
            resultadoCompleto.add(new DailyCountDTO(fechaStr, total));
            actual = actual.plusDays(1);
        }

        return resultadoCompleto;
    }


}
