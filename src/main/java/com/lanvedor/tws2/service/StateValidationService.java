/*
 * Checks a conversation state update request and reports the outcome only as completion or error.
 */
package com.lanvedor.tws2.service;

import com.lanvedor.tws2.data.state.UpdateStateConversationRequest;

import reactor.core.publisher.Mono;

public interface StateValidationService {
    Mono<Void> validateState(UpdateStateConversationRequest request);
}
