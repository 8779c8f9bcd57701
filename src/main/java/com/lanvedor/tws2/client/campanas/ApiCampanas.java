/*
 * Posts a JSON payload to the notification URL from CampanasApiConfiguration, sending the API key
 * under the configured header name. The returned Mono completes empty both on success and on
 * failure, since errors are logged and replaced, so failures never reach the caller.
 */
package com.lanvedor.tws2.client.campanas;

import com.lanvedor.tws2.client.campanas.models.CampanasApiConfiguration;
import com.lanvedor.tws2.client.campanas.service.ApiCampanasService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
public class ApiCampanas implements ApiCampanasService {
    private static final Logger log = LoggerFactory.getLogger(ApiCampanas.class);
    /**
     * Holding the builder means each call builds a fresh WebClient.
     */
    private final WebClient.Builder webClient;
    private final CampanasApiConfiguration campanasApiConfiguration;

    @Override
    public Mono<Void> notifyStatusesMessages(Object payload) {
        log.info("Notificando actualizacion de estado");

        String apiToken = campanasApiConfiguration.getApiKey();
        String notificacionUrl = campanasApiConfiguration.getNotificacion();

        // Logs the whole payload at warn level, and a null payload throws here before any request
        // is sent.
        log.warn(payload.toString());

        return webClient.build().post()
                .uri(notificacionUrl)
                .header(campanasApiConfiguration.getHeaderApikey(), apiToken)
                .contentType(MediaType.APPLICATION_JSON)
                .body(BodyInserters.fromValue(payload))
                .retrieve()
                .bodyToMono(Void.class)
                .doOnNext(response -> log.info("Message status notified: {}", response))
                .onErrorResume(err -> {
                    // A non-2xx status raised by retrieve or a transport failure is logged by
                    // message only, then completed empty.
                    log.error("ERROR NOTIFING {}", err.getMessage());
                    return Mono.empty();
                });
    }
    public ApiCampanas(final WebClient.Builder webClient, final CampanasApiConfiguration campanasApiConfiguration) {
        this.webClient = webClient;
        this.campanasApiConfiguration = campanasApiConfiguration;
    }
}
