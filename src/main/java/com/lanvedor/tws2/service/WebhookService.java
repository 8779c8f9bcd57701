/*
 * Accepts an untyped webhook payload and reactively yields any HTTP response.
 */
package com.lanvedor.tws2.service;

import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Mono;

public interface WebhookService {

    Mono<ResponseEntity<?>> handleWebhook(Object webhookData);
}
