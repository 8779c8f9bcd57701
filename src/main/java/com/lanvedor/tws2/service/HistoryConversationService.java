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
     * Pages are selected by page and pageSize; both dates arrive as strings and must use the
     * format the implementation parses.
     */
    Mono<PagedResponse<HistoryConversation>> getHistoryConversations(int page, int pageSize, String fechaActual, String fechaAnterior);

}
