/*
 * Asks the Hiper PBX API to close a conversation with an authenticated PUT to a configured URL
 * template that has the room id filled in. Errors are logged by message only and swallowed, so the
 * caller gets the response body or an empty Mono.
 */
package com.lanvedor.tws2.client.hiper.service.impl;

import com.lanvedor.tws2.client.hiper.service.HiperApiService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
@Slf4j
@RequiredArgsConstructor
public class HiperApiServiceImpl implements HiperApiService {

    private final WebClient.Builder webClient;
    private final Environment env;

    @Override
    public Mono<String> closeConversationOnHiperPbx(String roomId) {
    	
    	log.warn("CERRANDO LA CONVERSACION DE HIPER");
        
    	String API_HIPER_TOKEN = env.getProperty("hiper.api.token");
    	
    	// Every {room_id} in the template is replaced. A missing property or a null roomId throws
    	// here, before any Mono exists.
    	String apiCloseConversation = env.getProperty("hiper.api.url.close-conversation")
    			.replace("{room_id}", roomId);

		return webClient.build()
				.put()
				.uri(apiCloseConversation)
				.header("Authorization", "Bearer " + API_HIPER_TOKEN)
				.retrieve()
				.bodyToMono(String.class)
	            .onErrorResume(e -> {
	                log.error("Error closing conversation on Hiper PBX: {}", e.getMessage());
	                return Mono.empty();
	            });
    }
}
