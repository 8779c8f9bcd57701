/*
 * Builds the body that saveScheduleByTSA takes: an account, an inbox and a list of Working_hours
 * entries that repeat Schedule's hour fields without its id, timestamp or team.
 */
package com.lanvedor.tws2.client.tsa.models;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TSAScheduleModel {

    private String account_id;
    private String inbox_id;
    private List<Working_hours> working_hours;


    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Working_hours{
        private Long day_of_week;
        private Boolean closed_all_day;
        private Long open_hour;
        private Long open_minutes;
        private Long close_hour;
        private Long close_minutes;
        private Boolean open_all_day;
    }
}
