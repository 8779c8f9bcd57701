/*
 * Holds the date range and agent username that getScheduleByTSA takes; both dates are date-only
 * and use the yyyy-MM-dd format.
 */
package com.lanvedor.tws2.client.tsa.models;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.LocalDate;

import lombok.Data;

@Data
public class DateTimeResponseDTO {

    @JsonFormat(pattern = "yyyy-MM-dd")
    private LocalDate initDate;

    @JsonFormat(pattern = "yyyy-MM-dd")
    private LocalDate endDate;

    private String agentUsername;
}
