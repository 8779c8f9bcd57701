/*
 * Posts a LhiaFlowRequest as JSON to a URL taken from configuration and returns the response body
 * as a reactive string. Jackson first converts the request into a Map, and a failed conversion
 * becomes an error Mono instead of a thrown exception. The post itself uses a WebClient built from
 * the injected builder.
 */
package com.lanvedor.tws2.client.lhiaflow;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvedor.tws2.client.lhiaflow.service.ApiLhiaFLowService;
import com.lanvedor.tws2.client.lhiaflow.LhiaFlowRequest;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class ApiLhiaFlow implements ApiLhiaFLowService {

	private static final Logger log = LoggerFactory.getLogger(ApiLhiaFlow.class);
	private final WebClient.Builder webClient;
	private final Environment env;
	private final ObjectMapper objectMapper;

	@Override
	public Mono<String> sendMesssageToAsesor(LhiaFlowRequest data) {
	    log.info("CONNECTING TO ASSESOR {}", data);

	    // The property is read from the Environment on every call rather than cached, so a change
	    // to it takes effect on the next request.
	    String API_URL = env.getProperty("lhiaflow.api.sendmessages");
	    log.info(API_URL);

	    HttpHeaders headers = new HttpHeaders();
	    headers.setContentType(MediaType.APPLICATION_JSON);
	    
	    Map<String, Object> body = new HashMap<>();
	    try {
	        // convertValue throws IllegalArgumentException when Jackson cannot map the object. The
	        // catch below turns that into a failed Mono, so callers see the error through the
	        // reactive chain.
	        body = objectMapper.convertValue(data, Map.class);
	        System.out.println("map: " + body);
	    } catch (IllegalArgumentException e) {
	        return Mono.error(new RuntimeException("Error converting WebHookModel to Map", e));
	    }

	    // A new WebClient is built from the builder on each call.
	    return webClient.build().post()
	            .uri(API_URL)
	            .headers(httpHeaders -> httpHeaders.addAll(headers))
	            .bodyValue(body)
	            .retrieve().bodyToMono(String.class)
	            .flatMap(response -> {
	                log.info("response webhook {}", response);
	                return Mono.just(response);
	            });
	}

}
