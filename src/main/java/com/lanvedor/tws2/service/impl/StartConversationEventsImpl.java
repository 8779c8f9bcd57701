/*
 * Records the start of a conversation by building a history item from the id and nick and saving
 * it through the injected history service. Any save error is logged and swallowed, so the returned
 * Mono completes empty whether or not the save succeeded.
 */
package com.lanvedor.tws2.service.impl;

import com.lanvedor.tws2.Documents.HistoryConversationItem;
import com.lanvedor.tws2.service.HistoryConversationItemService;
import com.lanvedor.tws2.service.StartConversationEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class StartConversationEventsImpl implements StartConversationEvents {
    
    private static final Logger log = LoggerFactory.getLogger(StartConversationEventsImpl.class);
    private final HistoryConversationItemService historyConversationItemService;
    
    @Override
    public Mono<Void> startConversation(String conversationId, String nick) {
        log.info("Starting conversation with id: {}", conversationId);
        HistoryConversationItem historyConversationItem = HistoryConversationItem.startConversation(conversationId, nick);
        
        // The order matters: doOnError must run before onErrorResume so the error is logged before
        // it is replaced. Callers cannot tell a failed save from a successful one.
        return historyConversationItemService.save(historyConversationItem)
                .doOnError(error -> log.error("Error saving conversation history for id {}: {}", conversationId, error.getMessage()))
                .onErrorResume(error -> Mono.empty()); // Return empty Mono to complete successfully
    }

    /**
     * This is the only constructor, so Spring uses it to inject the service into the final field.
     */
    public StartConversationEventsImpl(final HistoryConversationItemService historyConversationItemService) {
        this.historyConversationItemService = historyConversationItemService;
    }
}
