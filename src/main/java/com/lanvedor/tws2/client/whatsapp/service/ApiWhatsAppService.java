/*
 * Declares the reactive contract for talking to the WhatsApp API: sending text, button, template
 * and media messages, marking messages read, downloading media, and reading templates and
 * conversation summaries. Every member except getMessageMetaId returns a Reactor Mono, so callers
 * compose results asynchronously instead of receiving values directly.
 */
package com.lanvedor.tws2.client.whatsapp.service;

import com.lanvedor.tws2.data.ConversationSummaryResponse;
import com.lanvedor.tws2.data.EventMotoPower;
import com.lanvedor.tws2.data.FileMessageRequestFromHiper;
import com.lanvedor.tws2.data.FileModelWhatsapp;
import com.lanvedor.tws2.data.TemplateMessageRequest;
import com.lanvedor.tws2.data.TextMessageRequest;
import com.lanvedor.tws2.data.templatesMeta.TemplateData;

import java.util.Date;
import java.util.Map;

import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Mono;

public interface ApiWhatsAppService {

    Mono<ResponseEntity<String>> sendTextMessage(TextMessageRequest textMessage);

    Mono<ResponseEntity<String>> sendVideoMessage(FileMessageRequestFromHiper data);

    Mono<ResponseEntity<String>> sendDocumentMessage(FileMessageRequestFromHiper data);

    /**
     * Unlike the other send methods, the button message takes an untyped map, so its shape is not
     * checked at compile time.
     */
    Mono<ResponseEntity<String>> sendTextMessageWithButton(Map<String, Object> data);

    Mono<String> sendMessageTemplateToWhatsAppAPI(Object data);

    Mono<ResponseEntity<String>> sendImageMessage(FileMessageRequestFromHiper data);

    Mono<Void> markMessageAsRead(String messageID);

    Mono<FileModelWhatsapp> downloadMediaFile(String mediaId);

    Mono<byte[]> downloadFileFromUrl(String fileUrl);

    /**
     * Two overloads share this name, and the compiler picks one by the argument's declared type.
     */
    Mono<String> sendToWhatsAppAPI(TemplateMessageRequest conversion);

    Mono<String> sendToWhatsAppAPI(EventMotoPower conversion);

    Mono<TemplateData> getTemplates();

    Mono<ConversationSummaryResponse> getConversationSummary(Date sinceDate, Date toDate);

    Mono<ResponseEntity<String>> sendAudioMessage(FileMessageRequestFromHiper data);

    String getMessageMetaId(String id);
}
