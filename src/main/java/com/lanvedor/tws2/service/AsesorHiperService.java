/*
 * Declares the advisor hand-off: a message from extracted user data goes to the advisor flow, or
 * an API request is forwarded directly.
 */
package com.lanvedor.tws2.service;

import com.lanvedor.tws2.client.lhiaflow.LhiaFlowRequest;
import com.lanvedor.tws2.data.ExtractData;

import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Mono;

public interface AsesorHiperService {

    Mono<ResponseEntity<?>> flujoAsesor(ExtractData usrBody, String defaultCallback, String status);

    Mono<ResponseEntity<String>> sendMessagetoAsesorFromApi(LhiaFlowRequest body);
}
