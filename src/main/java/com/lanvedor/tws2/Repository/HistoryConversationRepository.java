/*
 * Reactive Mongo queries over history_conversation by platform id: an exact lookup, a regex search
 * with a matching count for paging, and a paged listing of all records.
 */
package com.lanvedor.tws2.Repository;

import com.lanvedor.tws2.Documents.HistoryConversation;

import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface HistoryConversationRepository extends ReactiveMongoRepository<HistoryConversation, String> {

    Mono<HistoryConversation> findByIdPlatform(String idPlatform);

    /**
     * The argument is used as a regular expression, so characters such as + or . act as pattern
     * syntax.
     */
    Flux<HistoryConversation> findByIdPlatformRegex(String idPlatform, Pageable pageable);

    Mono<Long> countByIdPlatformRegex(String idPlatform);

    Flux<HistoryConversation> findAllBy(Pageable pageable);
}
