/*
 * Posts any object as JSON to a webhook URL taken from the botpress.webhook.whatsapp property,
 * using the WebClient qualified as botpressWebClient. It emits the response body as a String. The
 * payload is first converted to a Map with Jackson, and a conversion failure comes back as an
 * error Mono instead of being thrown.
 */
package com.lanvedor.tws2.client.botpress;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvedor.tws2.client.botpress.service.ApiBotpressService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
public class ApiBotpress implements ApiBotpressService {

    private static final Logger log = LoggerFactory.getLogger(ApiBotpress.class);
    private final WebClient webClient;
    private final Environment env;
    private final ObjectMapper objectMapper;

    public ApiBotpress(@Qualifier("botpressWebClient") WebClient webClient,
                       Environment env,
                       ObjectMapper objectMapper) {
        this.webClient = webClient;
        this.env = env;
        this.objectMapper = objectMapper;
    }


    @Override
    public Mono<String> notifyWebHook(Object data) {

        // The URL is looked up and logged on every call.
        final String API_URL = env.getProperty("botpress.webhook.whatsapp");
        log.info(API_URL);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        Map<String, Object> body = new HashMap<>();
        // convertValue throws IllegalArgumentException when data cannot map to a Map. The catch
        // turns that into a failed Mono before any request is sent.
        try {
            // Convert object to Map
            body = objectMapper.convertValue(data, Map.class);
        } catch (IllegalArgumentException e) {
            return Mono.error(new RuntimeException("Error converting WebHookModel to Map", e));
        }

        // retrieve() signals an error on 4xx and 5xx statuses, so only successful bodies reach the
        // flatMap.
        return webClient.post().uri(API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(body)
                .retrieve()
                .bodyToMono(String.class)
                .flatMap(response -> {
                    log.info("response lhiaflow {}", response);
                    return Mono.just(response);
                });
    }
}
