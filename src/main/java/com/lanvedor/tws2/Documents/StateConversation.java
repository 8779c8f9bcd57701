/*
 * Holds the routing state of each conversation in state_conversation: its state label, the
 * callback id to route to, an active flag and the time it was last set.
 */
package com.lanvedor.tws2.Documents;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Routing state of one conversation, keyed by its conversation id (the user's phone number).
 */
@Document(collection = "state_conversation")
@Data
@NoArgsConstructor
public class StateConversation {
    /**
     * Because the conversation id is the document id, each conversation holds one state, and
     * saving the same id replaces the earlier one.
     */
    @Id
    private String conversationId;
    private String stateConversation;
    private String callbackId;
    private Boolean active;
    private LocalDateTime updatedAt;

    /**
     * Every new state starts active with updatedAt set to now, and callbackId stays null.
     */
    public StateConversation(String conversationId, String stateConversation) {
        this.conversationId = conversationId;
        this.stateConversation = stateConversation;
        this.active = true;
        this.updatedAt = LocalDateTime.now();
    }

    /**
     * Delegates first so that active and updatedAt are set, then adds the callback.
     */
    public StateConversation(String conversationId, String stateConversation, String callbackId) {
        this(conversationId, stateConversation);
        this.callbackId = callbackId;
    }
}
