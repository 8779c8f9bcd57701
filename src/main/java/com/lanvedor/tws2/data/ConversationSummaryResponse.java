package com.lanvedor.tws2.data;

import java.util.List;

import lombok.Data;

/**
 * Conversation analytics of the business account as the Cloud API answers them: per period, its
 * start and end (epoch seconds), the conversations opened and their cost.
 */
@Data
public class ConversationSummaryResponse {
    private String id;
    private ConversationAnalytics conversation_analytics;

    @Data
    public static class ConversationAnalytics {
        private List<AnalyticsData> data;
    }

    @Data
    public static class AnalyticsData {
        private List<DataPoint> data_points;
    }

    @Data
    public static class DataPoint {
        private Long start;
        private Long end;
        private Long conversation;
        private Double cost;
    }
}
