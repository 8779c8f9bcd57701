/*
 * Adapts the two-argument WhatsappService contract to the WhatsApp API client by packing number
 * and text into a TextMessageRequest and returning the client's Mono unchanged, so the HTTP status
 * and body reach the caller as the client gives them.
 */
package com.lanvedor.tws2.service.impl;

import com.lanvedor.tws2.client.whatsapp.service.ApiWhatsAppService;
import com.lanvedor.tws2.data.TextMessageRequest;
import com.lanvedor.tws2.service.WhatsappService;

import lombok.RequiredArgsConstructor;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * Sends plain texts to a number through ApiWhatsAppService, as the webhook flow does.
 */
@Service
@RequiredArgsConstructor
public class WhatsAppService implements WhatsappService {

    private final ApiWhatsAppService apiWhatsAppService;

    @Override
    public Mono<ResponseEntity<String>> sendTextMessage(String phoneNumber, String message) {
        return apiWhatsAppService.sendTextMessage(new TextMessageRequest(phoneNumber, message));
    }
}
