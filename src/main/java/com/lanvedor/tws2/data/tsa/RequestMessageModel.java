/*
 * The six-argument constructor builds the nested Payload from its last three arguments and leaves
 * channel, agentUsername and callbackUrl null. The static factory is the same call with no replied
 * message.
 */
package com.lanvedor.tws2.data.tsa;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Message exchanged with TSA, both ways: sent to a channel, and posted back to callbackUrl by
 * TSA's agents. id is the conversation id.
 */
@Data
@NoArgsConstructor
public class RequestMessageModel {
    private String id;
    private String type;
    private String nick;
    private String channel;
    private String agentUsername;
    private String callbackUrl;
    private Payload payload;

    /**
     * type is the message's own type and payloadType the payload's; they are stored separately.
     */
    public RequestMessageModel(String id, String type, String nick, String payloadType, String content,
                               String repliedMessage) {
        this.id = id;
        this.type = type;
        this.nick = nick;
        this.payload = new Payload(payloadType, content, repliedMessage);
    }

    public static RequestMessageModel createEventMigrationConversationToTSA(String id, String type, String nick,
                                                                           String payloadType, String content) {
        return new RequestMessageModel(id, type, nick, payloadType, content, null);
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Payload {
        private String type;
        private String content;
        private String repliedMessage;
    }
}
