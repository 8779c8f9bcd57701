/*
 * Posts a flow token and a response map as JSON to a fixed credit-form endpoint and yields the
 * reply body as a raw string. Each call builds a new WebClient from the injected builder. Any 4xx
 * or 5xx reply becomes an error that carries the status and body.
 */
package com.lanvedor.tws2.service;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
public class ApiCreditFormService {
    private static final Logger log = LoggerFactory.getLogger(ApiCreditFormService.class);

    private final WebClient.Builder webClient;


    public Mono<String> generateLink(String flowToken, Map<String, Object> response) {
        String url = "https://forms.example/api/credit-Form/generate-link";
        log.info("POST {}", url);

        return webClient.build()
                .post()
                .uri(url)
                .header("Content-Type", "application/json")
                .bodyValue(Map.of(
                        "flowToken", flowToken,
                        "response", response
                ))
                .retrieve()
                .onStatus(status -> status.is4xxClientError() || status.is5xxServerError(), clientResponse ->
                        clientResponse.bodyToMono(String.class)
                                .defaultIfEmpty(clientResponse.statusCode().toString())
                                .flatMap(body -> {
                                    log.warn("HTTP {} -> {}", clientResponse.statusCode(), body);
                                    return Mono.error(new RuntimeException(
                                            "Error al invocar generate-link: " + clientResponse.statusCode() + " :: " + body
                                    ));
                                })
                )
                .bodyToMono(String.class)
                .doOnNext(resp -> log.info("generateLink response: {}", resp));
    }


}
