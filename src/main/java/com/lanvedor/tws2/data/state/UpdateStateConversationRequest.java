/*
 * Request for changing a conversation's state, naming the conversation, the event and the
 * callback.
 */
package com.lanvedor.tws2.data.state;

import lombok.Data;

@Data
public class UpdateStateConversationRequest {
    private String conversationId;
    private String event;
    private String callbackId;
    private String nick;
    private String initialMessage;
}
