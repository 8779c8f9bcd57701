/*
 * Turns a title and a list of history items into one string wrapped in a Mono, reversing the
 * passed list in place and writing one quoted block per message; the two methods differ only in
 * whether the role is bolded.
 */
package com.lanvedor.tws2.service.impl;

import com.lanvedor.tws2.Documents.HistoryConversationItem;
import com.lanvedor.tws2.service.ChatMarkdownService;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class ChatMarkdownServiceImpl implements ChatMarkdownService {

    private static final Logger log = LoggerFactory.getLogger(ChatMarkdownServiceImpl.class);

    /**
     * Collections.reverse changes the caller's list itself, so the caller sees the new order
     * afterwards, and a second call on the same list flips it back.
     */
    @Override
    public Mono<String> generarConversacionMarkdown(String titulo, List<HistoryConversationItem> mensajes) {
        //mensajes los ordenamos del mas antiguo al mas reciente
        Collections.reverse(mensajes);

        StringBuilder sb = new StringBuilder();
        sb.append("**💬 Conversación: ").append(titulo).append("**\n\n");

        for (HistoryConversationItem msg : mensajes) {
            sb.append("> **")
                    .append(msg.getRol())
                    .append(":** ")
                    .append(msg.getMessage())
                    .append("\n\n");
        }

        // trim drops the blank lines after the last message; with an empty list only the title
        // line remains.
        return Mono.just(sb.toString().trim());
    }

    @Override
    public Mono<String> generarConversacionSinMarkdown(String titulo, List<HistoryConversationItem> mensajes) {
        //mensajes los ordenamos del mas antiguo al mas reciente
        Collections.reverse(mensajes);

        StringBuilder sb = new StringBuilder();
        // The title keeps its bold markers here, although the roles below are plain.
        sb.append("**💬 Conversación: ").append(titulo).append("**\n\n");
        for (HistoryConversationItem msg : mensajes) {
            sb.append("> ")
                    .append(msg.getRol())
                    .append(": ")
                    .append(msg.getMessage())
                    .append("\n\n");
        }

        return Mono.just(sb.toString().trim());
    }
}
