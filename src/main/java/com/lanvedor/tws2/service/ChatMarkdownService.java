/*
 * Contract for rendering a titled list of conversation history items as text, either with Markdown
 * formatting or without it.
 */
package com.lanvedor.tws2.service;

import com.lanvedor.tws2.Documents.HistoryConversationItem;

import java.util.List;

import reactor.core.publisher.Mono;

public interface ChatMarkdownService {

    Mono<String> generarConversacionMarkdown(String titulo, List<HistoryConversationItem> mensajes);

    Mono<String> generarConversacionSinMarkdown(String titulo, List<HistoryConversationItem> mensajes);
}
