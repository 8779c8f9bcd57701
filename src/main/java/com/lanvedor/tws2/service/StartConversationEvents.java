/*
 * Starts a conversation for an id and nick, signalling only completion or error.
 */
package com.lanvedor.tws2.service;

import reactor.core.publisher.Mono;

public interface StartConversationEvents {
    Mono<Void> startConversation(String conversationId, String nick);

}
