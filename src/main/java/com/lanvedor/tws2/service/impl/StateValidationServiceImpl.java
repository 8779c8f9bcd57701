/*
 * Routes a conversation state update by its event: events that normalize to ASESOR or THINKAGENT
 * first start the conversation for the given id and nick, then apply the state update, while any
 * other event only applies the update.
 */
package com.lanvedor.tws2.service.impl;

import com.lanvedor.tws2.data.state.UpdateStateConversationRequest;
import com.lanvedor.tws2.service.StartConversationEvents;
import com.lanvedor.tws2.service.StateConversationService;
import com.lanvedor.tws2.service.StateValidationService;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class StateValidationServiceImpl implements StateValidationService {

    private static final Logger log = LoggerFactory.getLogger(StateValidationServiceImpl.class);

    private final StartConversationEvents startConversationEvents;
    private final StateConversationService stateConversationService;
    
    @Override
    public Mono<Void> validateState(UpdateStateConversationRequest body) {
        log.info("Validating state for conversation");

        String conversationId = body.getConversationId();
        String nick = body.getNick();
        // Upper-casing, trimming and dropping spaces lets " think agent" match THINKAGENT; a null
        // event throws here before any Mono is returned.
        String event = body.getEvent().toUpperCase().trim().replace(" ", "");

        return switch (event) {
            // then subscribes to the update only after the start completes, so a failed start
            // skips the update and passes its error on.
            case "ASESOR" -> startConversationEvents.startConversation(conversationId, nick)
                    .then(stateConversationService
                            .updateStateConversation(body));
            case "THINKAGENT" -> startConversationEvents.startConversation(conversationId, nick)
                    .then(stateConversationService
                            .updateStateConversation(body));
            default -> stateConversationService
                    .updateStateConversation(body);
        };
    }
}
