/*
 * Contract for storing and querying conversation history. It saves items directly or from a flow
 * request with a role, lists one platform's items in pages, and counts messages by day or builds a
 * report between two dates passed as strings. It also looks up a message by meta id.
 */
package com.lanvedor.tws2.service;

import com.lanvedor.tws2.Documents.HistoryConversationItem;
import com.lanvedor.tws2.client.lhiaflow.LhiaFlowRequest;
import com.lanvedor.tws2.tsa.data.PagedResponse;

import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface HistoryConversationItemService {

    Mono<Void> save(HistoryConversationItem historyConversationItem);

    /**
     * Results come back one page at a time, the items of one idPlatform sorted by date in
     * sortDirection.
     */
    Mono<PagedResponse<HistoryConversationItem>> getHistoryConversationItems(int page, int size, String sortDirection, String idPlatform);

    /**
     * Yields one map per day in the range. The date format is left to the implementation.
     */
    Flux<Map<String, Object>> getMessagesCountByDay(String startDate, String endDate);

    Mono<Map<String, Object>> getReportInformationConversations(String startDate, String endDate);

    Mono<String> getMessageByMetaId(String metaId);

    Mono<Void> saveHistoryConversations(LhiaFlowRequest messageModel, String rol);
}
