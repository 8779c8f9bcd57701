/*
 * Forwards an advisor's callback message to the web channel by posting it as the JSON body to a
 * URL read from configuration, and returns the reply body as text.
 */
package com.lanvedor.tws2.web.service.impl;

import com.lanvedor.tws2.client.lhiaflow.MarcimexCallbackResponse;
import com.lanvedor.tws2.web.service.WebChannelService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
public class WebChannelServiceImpl implements WebChannelService {

    private static final Logger log = LoggerFactory.getLogger(WebChannelServiceImpl.class);
    private final WebClient webClient;
    private final Environment env;

    /**
     * The qualifier binds the WebClient bean named botpressWebClient, so this service uses that
     * bean rather than any other WebClient in the context.
     */
    public WebChannelServiceImpl(@Qualifier("botpressWebClient") WebClient webClient, Environment env) {
        this.webClient = webClient;
        this.env = env;
    }

    @Override
    public Mono<String> sendMessageToBotpressWeb(MarcimexCallbackResponse message) {
        // The URL is looked up in the Environment on each call rather than cached in a field.
        String apiUrl = env.getProperty("botpress.webhook.web");
        log.info("Sending advisor message to web channel {}", apiUrl);
        // retrieve() turns a 4xx or 5xx reply into an error signal instead of a body, and nothing
        // is sent until the returned Mono is subscribed.
        return webClient.post().uri(apiUrl)
                .bodyValue(message)
                .retrieve()
                .bodyToMono(String.class);
    }
}
