package com.lanvedor.tws2.client.lhiaflow;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user's message for an advisor, sent through the LHIA flow to the channel named by callbackId.
 */
@Data
@NoArgsConstructor
public class LhiaFlowRequest {
    private String conversationChatId;
    private String nick;
    private String channel;
    private String callbackId;
    private String type;
    private String message;
    private String file;
    private String latitude;
    private String longitude;

    public LhiaFlowRequest(String conversationChatId, String nick, String callbackId, String type, String message) {
        this.conversationChatId = conversationChatId;
        this.nick = nick;
        this.callbackId = callbackId;
        this.type = type;
        this.message = message;
    }
}
