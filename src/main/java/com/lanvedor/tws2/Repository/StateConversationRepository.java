/*
 * Reactive Mongo access to state_conversation, keyed by the conversation id string, with only
 * inherited methods.
 */
package com.lanvedor.tws2.Repository;

import com.lanvedor.tws2.Documents.StateConversation;

import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

public interface StateConversationRepository extends ReactiveMongoRepository<StateConversation, String> {
}
