/*
 * Client for the LHIA services and their Keycloak server. getToken obtains a token with the
 * password grant, and getSignOut ends a session given its refresh token. sendMesssageToLhia,
 * sendEventToLhia and describeImage take an access token and POST JSON to paths under
 * lhiaMarcimex.api.sendmessages. transcribeAudio uploads Ogg audio as multipart form data and
 * sends no Authorization header. Each method builds a fresh WebClient and returns a cold Mono, so
 * nothing is sent until it is subscribed, and error statuses surface as errors from retrieve.
 */
package com.lanvedor.tws2.client.lhia;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvedor.tws2.client.lhia.service.ApiLhiaService;
import com.lanvedor.tws2.data.RequestQuestionLhia;
import com.lanvedor.tws2.data.ResponseLhia;
import com.lanvedor.tws2.data.ResponseLhiaEvent;
import com.lanvedor.tws2.data.TokenKeyCloakModel;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
@Data
public class ApiLhia implements ApiLhiaService{

	private static final Logger log = LoggerFactory.getLogger(ApiLhia.class);
	private final WebClient.Builder webClient;
	private final Environment env;
	private final ObjectMapper objectMapper;

	@Override
	// Obtener Token
	public Mono<TokenKeyCloakModel> getToken() {

		String urlKeycloak = env.getProperty("lhia.keycloak");

		// Paths are appended to lhia.keycloak as-is, so a value ending in a slash yields a double
		// slash.
		return webClient.build().post().uri(urlKeycloak + "/token").contentType(MediaType.APPLICATION_FORM_URLENCODED)
				.body(BodyInserters.fromFormData("username", "<USERNAME>").with("password", "<PASSWORD>")
						.with("client_id", "<CLIENT_ID>").with("grant_type", "password"))
				.retrieve().bodyToMono(TokenKeyCloakModel.class);
	}

	//Cerrar Sesión
	@Override
	public Mono<String> getSignOut(String refreshToken) {
		
		log.warn("CERRANDO LA SESION DEL TOKEN");
	    
		String urlKeycloak = env.getProperty("lhia.keycloak");

		// Posts the refresh token with the client id. An empty reply body makes the Mono complete
		// without a value.
		return webClient.build()
				.post()
				.uri(urlKeycloak + "/logout")
				.contentType(MediaType.APPLICATION_FORM_URLENCODED)
				.body(BodyInserters.fromFormData("refresh_token", refreshToken)
						.with("client_id", "<CLIENT_ID>"))
				.retrieve()
				.bodyToMono(String.class);
	}

    // Obtener Respuesta
    @Override
    public Mono<ResponseLhia> sendMesssageToLhia(RequestQuestionLhia data, String token) {
        // Built by concat, so the property must be set: concat on null throws synchronously
        // instead of returning an error Mono.
        String API_URL = env.getProperty("lhiaMarcimex.api.sendmessages").concat("/marcimex/questionV3");
        log.info(API_URL);

        log.info("REQUEST TO LHIA {}", data);

        // Configurar los headers
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(token);

        Map<String, Object> body = new HashMap<>();

        try {
            // Jackson converts the request into a Map, honouring its annotations, and this
            // replaces the empty map above. A conversion failure is returned as an error Mono
            // rather than thrown.
            body = objectMapper.convertValue(data, Map.class);
            System.out.println("map: " + body);
        } catch (IllegalArgumentException e) {
            return Mono.error(new RuntimeException("Error converting WebHookModel to Map", e));
        }

		

		return webClient.build()
			.post()
			.uri(API_URL)
			.headers(httpHeaders -> httpHeaders.addAll(headers))
			.bodyValue(body)
			.retrieve()
			.bodyToMono(ResponseLhia.class)
			.flatMap(response -> {

				return Mono.just(response);
			});
	}

    // Obtener Respuesta LHIA EVENT
    @Override
    public Mono<ResponseLhiaEvent> sendEventToLhia(RequestQuestionLhia data, String token) {
        // Uses the same base and the same request type as questions, with only the endpoint path
        // differing.
        String API_URL = env.getProperty("lhiaMarcimex.api.sendmessages").concat("/purchase/checkActivity");
        log.info(API_URL);

        // Configurar los headers
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(token);

        Map<String, Object> body = new HashMap<>();

        try {
            body = objectMapper.convertValue(data, Map.class);
            System.out.println("map: " + body);
        } catch (IllegalArgumentException e) {
            return Mono.error(new RuntimeException("Error converting WebHookModel to Map", e));
        }

		return webClient.build()
			.post()
			.uri(API_URL)
			.headers(httpHeaders -> httpHeaders.addAll(headers))
			.bodyValue(body)
			.retrieve()
				.bodyToMono(ResponseLhiaEvent.class)
			.flatMap(response -> {

                return Mono.just(response);
            });
    }

	@Override
	public Mono<String> describeImage(String imageUrl, String token) {
		String API_URL = env.getProperty("lhiaMarcimex.api.sendmessages").concat("/image/describe");

		log.info("Sending image to LHIA describe API: {}", imageUrl);

		// Construir el body del request
		Map<String, String> body = new HashMap<>();
		// The body sent is the JSON object {"imageUrl": ...}.
		body.put("imageUrl", imageUrl);

		return webClient.build()
			.post()
			.uri(API_URL)
			.contentType(MediaType.APPLICATION_JSON)
			.header("Authorization", "Bearer " + token)
			.bodyValue(body)
			.retrieve()
			.bodyToMono(String.class)
			.doOnNext(response -> log.info("LHIA image describe response: {}", response))
			.doOnError(e -> log.error("Error describing image", e));
	}

	@Override
	public Mono<String> transcribeAudio(byte[] audioBytes) {
		// The endpoint and language (es) come from lhia.api.transcription.url, by default the fixed
		// transcription service.
		String transcribeUrl = env.getProperty("lhia.api.transcription.url",
				"https://aimodel.transcription.example/transcribir?idioma=es");

		// audioBytes must not be null, since its length is read before any request exists.
		log.info("Sending audio to LHIA transcription API, size: {} bytes", audioBytes.length);

		MultipartBodyBuilder builder = new MultipartBodyBuilder();
		// A plain ByteArrayResource has no filename, so the part would go out without one; the
		// override supplies "audio.oga" for the Content-Disposition header.
		builder.part("file", new ByteArrayResource(audioBytes) {
					@Override
					public String getFilename() {
						return "audio.oga";
					}
				})
				.contentType(MediaType.parseMediaType("audio/ogg"));

		return webClient.build()
				.post()
				.uri(transcribeUrl)
				.contentType(MediaType.MULTIPART_FORM_DATA)
				.accept(MediaType.APPLICATION_JSON)
				.body(BodyInserters.fromMultipartData(builder.build()))
				.retrieve()
				.bodyToMono(String.class)
				.doOnNext(response -> log.info("LHIA transcription response: {}", response))
				.doOnError(e -> log.error("Error transcribing audio", e));
	}



}
