/*
 * Declares the exchange with TSA: sending user messages to TSA, relaying TSA messages to WhatsApp,
 * and redirecting Lhia or Hiper conversations to TSA. Each resolves to an HTTP response with a
 * string body, except the event-driven redirect, which only completes.
 */
package com.lanvedor.tws2.service;

import com.lanvedor.tws2.client.lhiaflow.MarcimexCallbackResponse;
import com.lanvedor.tws2.data.ExtractData;
import com.lanvedor.tws2.data.tsa.RequestMessageModel;

import jakarta.annotation.Nullable;

import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Mono;

public interface ThinkAgentService {

    /**
     * agentUsername may be null; the message then goes to TSA without one.
     */
    Mono<ResponseEntity<String>> sendMessageToTSA(ExtractData userMessage,@Nullable String agentUsername);

    Mono<ResponseEntity<String>> sendMessageToWhatsappFromTSA(RequestMessageModel messageModel);

    Mono<ResponseEntity<String>> redirectLhiaConversationToTSA(RequestMessageModel requestMessageModel);

    Mono<ResponseEntity<String>> sendConversationToTSAFromHiper(MarcimexCallbackResponse callbackResponse, String callbackId);

    Mono<Void> redirectConversationToTSA(String event, MarcimexCallbackResponse marcimexCallbackResponse);
}
