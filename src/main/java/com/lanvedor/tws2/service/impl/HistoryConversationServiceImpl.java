/*
 * Keeps one HistoryConversation per platform id and stores its messages. save upserts: a stored
 * record gets a refreshed nick (unless the new nick is null or "User"), platform (defaulting to
 * whatsapp) and updatedAt, and otherwise the given object is inserted as it is. The migration
 * methods convert request DTOs into documents, parsing timestamps in dd-MM-yyyy HH:mm:ss form and
 * defaulting a blank type to "text", then bulk-save the items. The paged listing sorts by
 * updatedAt and can filter by a platform-id regex.
 */
package com.lanvedor.tws2.service.impl;

import com.lanvedor.tws2.Documents.HistoryConversation;
import com.lanvedor.tws2.Documents.HistoryConversationItem;
import com.lanvedor.tws2.Repository.HistoryConversationItemRepository;
import com.lanvedor.tws2.Repository.HistoryConversationRepository;
import com.lanvedor.tws2.client.whatsapp.data.HistoryConversationDTO;
import com.lanvedor.tws2.client.whatsapp.data.HistoryConversationItemReq;
import com.lanvedor.tws2.client.whatsapp.data.HistoryConversationReq;
import com.lanvedor.tws2.service.HistoryConversationService;
import com.lanvedor.tws2.tsa.data.PagedResponse;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class HistoryConversationServiceImpl implements HistoryConversationService {

    private static final Logger log = LoggerFactory.getLogger(HistoryConversationServiceImpl.class);
    private final HistoryConversationRepository historyConversationRepository;
    private final HistoryConversationItemRepository historyConversationItemRepository;


    @Override
    public Mono<Void> save(HistoryConversation historyConversation) {
        // Whether the call updates or inserts depends on this lookup by idPlatform.
        return historyConversationRepository.findByIdPlatform(historyConversation.getIdPlatform())
                .flatMap(existingConversation -> {
                    // "User" is compared ignoring case, so "user" also leaves the stored nick
                    // unchanged.
                    if (historyConversation.getNick() != null && !historyConversation.getNick().equalsIgnoreCase("User")) {
                        existingConversation.setNick(historyConversation.getNick());
                    }
                    // A null platform resets the stored value to "whatsapp" instead of keeping the
                    // old platform.
                    if (historyConversation.getPlatform() == null) {
                        existingConversation.setPlatform("whatsapp");
                    } else {
                        existingConversation.setPlatform(historyConversation.getPlatform());
                    }
                    existingConversation.setUpdatedAt(LocalDateTime.now());
                    return historyConversationRepository.save(existingConversation);
                })
                .switchIfEmpty(historyConversationRepository.save(historyConversation))
                .doOnSuccess(response -> log.info("HistoryConversation saved or updated: {}", response))
                .then()
                .onErrorResume(error -> {
                    log.error("Error saving or updating HistoryConversation: {}", error.getMessage());
                    return Mono.empty();
                });

    }

    @Override
    public Mono<PagedResponse<HistoryConversation>> getHistoryConversations(int page, int size, String sortDirection, String filterValue) {
        Sort sort = "desc".equalsIgnoreCase(sortDirection) ?
                Sort.by("updatedAt").descending() : Sort.by("updatedAt").ascending();
        Pageable pageable = PageRequest.of(page, size, sort);

        // The literal "undefined", as well as null or empty, means no filter.
        if (filterValue != null && !filterValue.isEmpty() && !filterValue.equalsIgnoreCase("undefined")) {
            // Counting and paging use the same regex, so totalPages matches the filtered content.
            return historyConversationRepository.countByIdPlatformRegex(filterValue)
                    .flatMap(totalElements -> {
                        int totalPages = (int) Math.ceil((double) totalElements / size);
                        boolean isLast = (page + 1) >= totalPages;

                        return historyConversationRepository.findByIdPlatformRegex(filterValue, pageable).collectList()
                                .map(content -> new PagedResponse<>(
                                        content, page, size, totalElements, totalPages, isLast
                                ));
                    });
        } else {
            return historyConversationRepository.count()
                    .flatMap(totalElements -> {
                        int totalPages = (int) Math.ceil((double) totalElements / size);
                        boolean isLast = (page + 1) >= totalPages;

                        return historyConversationRepository.findAllBy(pageable).collectList()
                                .map(content -> new PagedResponse<>(
                                        content, page, size, totalElements, totalPages, isLast
                                ));
                    });
        }
    }

    @Override
    public Mono<Void> saveListConversation(List<HistoryConversationItem> historyConversationItem) {
        return historyConversationItemRepository.saveAll(historyConversationItem)
                .then();
    }

    @Override
    public Mono<Void> saveHistoryMigrate(HistoryConversationDTO historyConversation) {
        // Both conversions run while this chain is assembled, so a bad DTO throws at once and
        // never reaches onErrorResume. save swallows its own errors, so the items are still stored
        // when the conversation upsert fails. Errors from saving the items are printed and then
        // re-emitted.
        return save(entityConversationToResponse(historyConversation.getConversation()))
                .then(saveListConversation(entityConversationListToResponse(historyConversation.getItems())))
                .onErrorResume(e -> {
                    System.err.println("Error durante la migración: " + e.getMessage());
                    return Mono.error(e);
                });
    }

    @Override
    public Mono<Void> saveMigrateMessages(HistoryConversationDTO historyConversation) {
        // Only the items are stored; the conversation half of the DTO is not read.
        return saveListConversation(entityConversationListToResponse(historyConversation.getItems()));
    }

    private List<HistoryConversationItem> entityConversationListToResponse(List<HistoryConversationItemReq> listHistoryItemReq) {
        return listHistoryItemReq.stream()
                .map(this::entityConversationItemToResponse)
                .collect(Collectors.toList());
    }

    private HistoryConversationItem entityConversationItemToResponse(HistoryConversationItemReq historyItemReq) {
        // A null or empty type is stored as "text".
        String type = (historyItemReq.getType() == null || historyItemReq.getType().isEmpty())
                ? "text"
                : historyItemReq.getType();

        return new HistoryConversationItem(
                historyItemReq.getIdPlatform(),
                historyItemReq.getPlatform(),
                historyItemReq.getMessage(),
                historyItemReq.getRol(),
                historyItemReq.getMessageTypeMode(),
                historyItemReq.getNick(),
                parseStringToLocalDateTime(historyItemReq.getCreatedAt()),
                type
        );
    }


    private HistoryConversation entityConversationToResponse(HistoryConversationReq historyReq) {
        return new HistoryConversation(
                historyReq.getIdPlatform(),
                historyReq.getNick(),
                historyReq.getPlatform()
        );
    }

    public static LocalDateTime parseStringToLocalDateTime(String dateTimeString) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
        return LocalDateTime.parse(dateTimeString, formatter);
    }

    @Override
    public Mono<String> getNickByIdPlatform(String idPlatform) {
        // An unknown idPlatform, or a stored conversation without a nick, yields "User", the same
        // placeholder that save refuses to write over a stored nick.
        return historyConversationRepository.findByIdPlatform(idPlatform)
                .mapNotNull(HistoryConversation::getNick)
                .defaultIfEmpty("User");
    }

    public HistoryConversationServiceImpl(final HistoryConversationRepository historyConversationRepository,
                                          final HistoryConversationItemRepository historyConversationItemRepository) {
        this.historyConversationRepository = historyConversationRepository;
        this.historyConversationItemRepository = historyConversationItemRepository;
    }
}
