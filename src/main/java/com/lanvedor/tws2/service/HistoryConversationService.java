/*
 * Contract for persisting conversation history, whole or item by item, for migrating history given
 * as a DTO, and for reading it back as a nick lookup or a paged list. Every method returns a Mono,
 * so implementations do no work until the caller subscribes.
 */
package com.lanvedor.tws2.service;

import com.lanvedor.tws2.Documents.HistoryConversation;
import com.lanvedor.tws2.Documents.HistoryConversationItem;
import com.lanvedor.tws2.client.whatsapp.data.HistoryConversationDTO;
import com.lanvedor.tws2.tsa.data.PagedResponse;

import java.util.List;

import reactor.core.publisher.Mono;

public interface HistoryConversationService {

    Mono<String> getNickByIdPlatform(String idPlatform);

    Mono<Void> save(HistoryConversation historyConversation);

    Mono<Void> saveListConversation(List<HistoryConversationItem> conversations);

    Mono<Void> saveHistoryMigrate(HistoryConversationDTO historyConversationDTO);

    Mono<Void> saveMigrateMessages(HistoryConversationDTO historyConversationDTO);

    /**
     * Pages are selected by page and size and sorted by sortDirection; filterValue, when given,
     * is matched against idPlatform.
     */
    Mono<PagedResponse<HistoryConversation>> getHistoryConversations(int page, int size, String sortDirection, String filterValue);

}
