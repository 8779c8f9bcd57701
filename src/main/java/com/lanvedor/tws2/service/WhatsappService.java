/*
 * Declares sending a text message to a phone number, yielding a Mono of an HTTP response with a
 * String body.
 */
package com.lanvedor.tws2.service;

import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Mono;

public interface WhatsappService {

    Mono<ResponseEntity<String>> sendTextMessage(String phoneNumber, String message);
}
