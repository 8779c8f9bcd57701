/*
 * Represents one day's opening hours, the element type of the list getScheduleByTSA returns.
 * @JsonProperty maps each snake_case JSON key onto a camelCase field, and Lombok supplies the
 * accessors, equality and both constructors.
 */
package com.lanvedor.tws2.client.tsa.models;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class Schedule implements Serializable {
    private Long id;
    @JsonProperty("day_of_week")
    private Long dayOfWeek;

    @JsonProperty("closed_all_day")
    private Boolean closedAllDay;

    @JsonProperty("open_hour")
    private Long openHour;

    @JsonProperty("open_minutes")
    private Long openMinutes;

    @JsonProperty("close_hour")
    private Long closeHour;

    @JsonProperty("close_minutes")
    private Long closeMinutes;

    @JsonProperty("open_all_day")
    private Boolean openAllDay;

    /**
     * The pattern expects whole seconds with no fractional part or zone.
     */
    @JsonProperty("created_at")
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private LocalDateTime createdAt;

    @JsonProperty("team_id")
    private Long teamId;

    @JsonProperty("account_id")
    private String accountId;
}
