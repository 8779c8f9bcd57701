/*
 * Reads and writes the routing state of each conversation through StateConversationRepository,
 * using the conversation id as key. The status and callback getters build on findByConversationId
 * and complete empty rather than emitting null.
 */
package com.lanvedor.tws2.Repository.Services;

import com.lanvedor.tws2.Documents.StateConversation;
import com.lanvedor.tws2.Repository.StateConversationRepository;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class ConversationDAO {
    private final StateConversationRepository stateConversationRepository;

    public Mono<Boolean> existsByConversationId(String conversationId) {
        return stateConversationRepository.existsById(conversationId);
    }

    public Mono<StateConversation> findByConversationId(String conversationId) {
        return stateConversationRepository.findById(conversationId);
    }

    /**
     * Saving a state whose conversationId already exists replaces that conversation's state
     * document.
     */
    public Mono<StateConversation> save(StateConversation stateConversation) {
        return stateConversationRepository.save(stateConversation);
    }

    public Mono<String> getStatusConversationByConversationId(String conversationId) {
        // Completes empty both when no document exists and when its stateConversation is null, so
        // callers can't tell those cases apart.
        return findByConversationId(conversationId).mapNotNull(StateConversation::getStateConversation);
    }

    /**
     * Completes empty when the conversation is unknown or has no callback stored.
     */
    public Mono<String> getCallbackByConversationId(String conversationId) {
        return findByConversationId(conversationId).mapNotNull(StateConversation::getCallbackId);
    }

    public ConversationDAO(final StateConversationRepository stateConversationRepository) {
        this.stateConversationRepository = stateConversationRepository;
    }
}
