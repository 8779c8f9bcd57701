/*
 * Stores and reports on single conversation messages. Saving a message also upserts its parent
 * HistoryConversation, keyed by platform id, through HistoryConversationService, and storage
 * errors are logged and swallowed. The read side offers lookup by Meta message id, paged history
 * per platform id, and counts over a date range built from the helper.
 */
package com.lanvedor.tws2.service.impl;

import com.lanvedor.tws2.Documents.HistoryConversation;
import com.lanvedor.tws2.Documents.HistoryConversationItem;
import com.lanvedor.tws2.Repository.HistoryConversationItemRepository;
import com.lanvedor.tws2.client.lhiaflow.LhiaFlowRequest;
import com.lanvedor.tws2.helpers.HistoryConversationItemHelper;
import com.lanvedor.tws2.service.HistoryConversationItemService;
import com.lanvedor.tws2.service.HistoryConversationService;
import com.lanvedor.tws2.tsa.data.PagedResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
public class HistoryConversationItemServiceImpl implements HistoryConversationItemService {

    private static final Logger log = LoggerFactory.getLogger(HistoryConversationItemServiceImpl.class);
    private final HistoryConversationItemRepository historyConversationItemRepository;
    private final HistoryConversationService historyConversationService;
    private final HistoryConversationItemHelper historyConversationItemHelper;


    @Override
    public Mono<String> getMessageByMetaId(String metaId) {
        // An unknown Meta id yields a fixed placeholder string instead of an empty Mono.
        return historyConversationItemRepository.findByMessageMetaId(metaId)
                .map(HistoryConversationItem::getMessage)
                .switchIfEmpty(Mono.just("No se encontró el mensaje respondido"));
    }

    @Override
    public Mono<Void> save(HistoryConversationItem historyConversation) {
        log.info("Attempting to save HistoryConversation with createdAt: {}", historyConversation.getConversationId());

        // The message is written first. The parent upsert, built from the item's idPlatform, nick
        // and platform, runs only after that write succeeds. A failure in either write is logged
        // and ends as an empty completion, so callers cannot tell that it failed.
        return historyConversationItemRepository.save(historyConversation)
                .doOnSuccess(response -> log.info("UserResponse saved: {}", response))
                .then(historyConversationService.save(new HistoryConversation(
                        historyConversation.getIdPlatform(),
                        historyConversation.getNick(),
                        historyConversation.getPlatform()
                )))
                .onErrorResume(error -> {
                    log.error("Error saving UserResponse: {}", error.getMessage());
                    return Mono.empty();
                });
    }

    @Override
    public Mono<PagedResponse<HistoryConversationItem>> getHistoryConversationItems(int page, int size, String sortDirection, String idPlatform) {
        // Any value other than "desc" in any case, including null, sorts ascending by createdAt.
        Sort sort = "desc".equalsIgnoreCase(sortDirection) ?
                Sort.by("createdAt").descending() : Sort.by("createdAt").ascending();
        // PageRequest.of throws IllegalArgumentException for a negative page or a size below one,
        // before any query runs.
        Pageable pageable = PageRequest.of(page, size, sort);

        return historyConversationItemRepository.countByIdPlatform(idPlatform)
                .flatMap(totalElements -> {
                    // For 45 items with size 20, 2.25 rounds up to 3 pages, and page 2 is last
                    // because 3 >= 3. With no items totalPages is 0 and page 0 counts as last.
                    int totalPages = (int) Math.ceil((double) totalElements / size);
                    boolean isLast = (page + 1) >= totalPages;

                    return historyConversationItemRepository.findAllByIdPlatform(idPlatform, pageable)
                            .collectList()
                            .map(content -> new PagedResponse<>(
                                    content, page, size, totalElements, totalPages, isLast
                            ));
                });
    }

    @Override
    public Flux<Map<String, Object>> getMessagesCountByDay(String startDateParam, String endDateParam) {
        return historyConversationItemHelper.getMessagesCountByDay(startDateParam, endDateParam);
    }

    @Override
    public Mono<Map<String, Object>> getReportInformationConversations(String startDateParam, String endDateParam) {
        Mono<Integer> usersSessionCountMono = historyConversationItemHelper.getUsersCountByDay(startDateParam, endDateParam);
        // The bot total counts both the BOT and LHIA roles.
        Mono<Integer> messagesCountBot = historyConversationItemHelper.getMessagesCountByRoleAndDateRange(startDateParam, endDateParam, List.of("BOT", "LHIA"));
        Mono<Integer> messagesCountAssessor = historyConversationItemHelper.getMessagesCountByRoleAndDateRange(startDateParam, endDateParam, List.of("ASESOR"));
        Mono<Integer> messagesCountUser = historyConversationItemHelper.getMessagesCountByRoleAndDateRange(startDateParam, endDateParam, List.of("USER"));

        // The four counts are combined, but if any of them completes empty, zip completes empty
        // and no map is produced.
        return Mono.zip(usersSessionCountMono, messagesCountBot, messagesCountAssessor, messagesCountUser)
                .map(tuple -> {
                    Map<String, Object> result = new HashMap<>();
                    result.put("userSession", tuple.getT1());
                    result.put("messagesBot", tuple.getT2());
                    result.put("messagesAssessor", tuple.getT3());
                    result.put("messagesUser", tuple.getT4());
                    return result;
                });
    }

    @Override
    public Mono<Void> saveHistoryConversations(LhiaFlowRequest messageModel, String rol) {
        System.out.println(messageModel);
        // rol must be non-null because it is upper-cased. Every item saved here is tagged with the
        // "CAMPANA" mode.
        HistoryConversationItem userHistoryConversation = new HistoryConversationItem(
                messageModel.getConversationChatId(),
                messageModel.getChannel(),
                messageModel.getMessage(),
                rol.toUpperCase(),
                "CAMPANA",
                messageModel.getNick()
        );

        return save(userHistoryConversation).then();
    }

    public HistoryConversationItemServiceImpl(final HistoryConversationItemRepository historyConversationItemRepository,
                                              final HistoryConversationService historyConversationService,
                                              final HistoryConversationItemHelper historyConversationItemHelper) {
        this.historyConversationItemRepository = historyConversationItemRepository;
        this.historyConversationService = historyConversationService;
        this.historyConversationItemHelper = historyConversationItemHelper;
    }

}
