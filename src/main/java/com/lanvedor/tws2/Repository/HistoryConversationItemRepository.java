package com.lanvedor.tws2.Repository;

import com.lanvedor.tws2.Documents.HistoryConversationItem;

import java.time.LocalDateTime;

import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface HistoryConversationItemRepository extends ReactiveMongoRepository<HistoryConversationItem, String> {

    /**
     * The Pageable adds skip, limit and sort on top of this filter.
     */
    @Query("{ 'idPlatform': ?0 }")
    Flux<HistoryConversationItem> findAllByIdPlatform(String idPlatform, Pageable pageable);
    Mono<HistoryConversationItem> findByMessageMetaId(String messageMetaId);

    /**
     * Emits 0 when no item has the given idPlatform.
     */
    Mono<Long> countByIdPlatform(String idPlatform);

    /**
     * Encuentra todos los items de historial para un idPlatform creados después de una fecha específica
     * 
     * @param idPlatform ID de la plataforma
     * @param createdAt Fecha de referencia
     * @return Flux con los items que cumplen las condiciones
     */
    Flux<HistoryConversationItem> findByIdPlatformAndCreatedAtAfterOrderByCreatedAtDesc(String idPlatform, LocalDateTime createdAt);
}
