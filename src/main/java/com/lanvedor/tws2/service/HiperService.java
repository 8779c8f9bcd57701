/*
 * Declares reactive outbound messaging for Hiper. A template message is accepted as an untyped
 * body and only signals completion. Text, document, video and image sends each resolve to an HTTP
 * response with a string body.
 */
package com.lanvedor.tws2.service;

import com.lanvedor.tws2.data.FileMessageRequestFromHiper;
import com.lanvedor.tws2.data.TextMessageRequest;

import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Mono;

public interface HiperService {

    Mono<Void> receiveTemplateMessageFromHiper(Object body);

    Mono<ResponseEntity<String>> sendTextMessage(TextMessageRequest messageRequest);


    Mono<ResponseEntity<String>> sendDocumentMessageReactive(FileMessageRequestFromHiper documentMessage);

    Mono<ResponseEntity<String>> sendVideoMessageReactive(FileMessageRequestFromHiper videoMessage);

    Mono<ResponseEntity<String>> sendImageMessageReactive(FileMessageRequestFromHiper imageMessage);
}
