package com.lanvedor.tws2.client.lhiaflow;

import lombok.Data;

/**
 * An advisor's message posted back by the LHIA flow: text in payload.text, media in payload.url.
 */
@Data
public class MarcimexCallbackResponse {
    private String conversationId;
    private String roomId;
    private String channel;
    private String type;
    private Payload payload;

    @Data
    public static class Payload {
        private String text;
        private String url;
    }
}
