/*
 * Copies a media file from a remote URL into the file storage API and returns the path the storage
 * reports. getUrlFileStorage first calls getFileUploadRequest, which downloads the bytes with the
 * WhatsApp bearer token and wraps them as Base64. Only after that does it fetch a Keycloak access
 * token from ApiLhiaService and POST the request as JSON to url.api.file. Download, token and
 * upload failures are logged and turned into an empty Mono, so callers get either a path or
 * nothing.
 */
package com.lanvedor.tws2.client.fileStorage;

import com.lanvedor.tws2.client.lhia.service.ApiLhiaService;
import com.lanvedor.tws2.data.TokenKeyCloakModel;

import java.util.Base64;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
@Slf4j
@RequiredArgsConstructor
public class FileServiceImpl implements FileService {

    /**
     * A shared builder; each call builds a fresh WebClient from it.
     */
    private final WebClient.Builder webClient;
    private final Environment env;
    /**
     * Supplies the access token sent as bearer on the storage upload.
     */
    private final ApiLhiaService apiToken;

    @Override
    public Mono<String> getUrlFileStorage(String urlFileMeta) {
        // The download has to finish before a token is requested. An empty download skips the
        // upload entirely, because flatMap never runs on an empty Mono.
        return getFileUploadRequest(urlFileMeta)
                .flatMap(fileUploadRequest -> {
                    String urlApi = env.getProperty("url.api.file");

                    return apiToken.getToken()
                            .map(TokenKeyCloakModel::getAccessToken)
                            .flatMap(token -> webClient.build()
                                    .post()
                                    .uri(urlApi)
                                    .headers(headers -> {
                                        headers.setContentType(MediaType.APPLICATION_JSON);
                                        headers.setBearerAuth(token);
                                    })
                                    .bodyValue(fileUploadRequest) // <-- Aquí WebClient serializa con Jackson automáticamente
                                    .retrieve()
                                    .bodyToMono(FileUploadResponse.class)
                                    .map(response -> {
                                        // A response without a payload throws here, and the inner
                                        // handler below absorbs it.
                                        String path = response.getPayload().getPath();
                                        log.info("Archivo guardado en storage: {}", path);
                                        return path;
                                    })
                                    .onErrorResume(e -> {
                                        log.error("Error guardando archivo en storage", e);
                                        return Mono.empty();
                                    })
                            );
                })
                .onErrorResume(e -> {
                    // Reached mainly when token retrieval fails, because that error comes from
                    // outside the inner upload chain.
                    log.error("Error obteniendo archivo para upload desde URL: {}", urlFileMeta, e);
                    return Mono.empty();
                });
    }

    /**
     * Downloads the media and wraps it for upload. A 4xx/5xx answer fails the download, so its body
     * is never uploaded as the file.
     */
    public Mono<FileUploadRequest> getFileUploadRequest(String urlImage) {
        // This token for the media host is separate from the Keycloak token later used for the
        // upload.
        String whatsappToken = env.getProperty("whatsapp.token");
        return webClient.build()
                .get()
                .uri(urlImage)
                .headers(headers -> headers.setBearerAuth(whatsappToken))
                .exchangeToMono(response -> {
                    if (response.statusCode().isError()) {
                        // createError turns the response into a WebClientResponseException, which
                        // the onErrorResume below converts to an empty Mono.
                        return response.<FileUploadRequest>createError();
                    }
                    // If Content-Type is missing, the fallback to octet-stream makes the stored
                    // type "octet-stream".
                    MediaType mediaType = response.headers().contentType()
                            .orElse(MediaType.APPLICATION_OCTET_STREAM);

                    // An empty body yields an empty Mono without any log, since map is skipped.
                    return response.bodyToMono(byte[].class)
                            .map(bytes -> {
                                // The whole body is held in memory and then encoded, which grows
                                // it by four thirds: 3,000 bytes become 4,000 characters.
                                String base64 = Base64.getEncoder().encodeToString(bytes); // <-- AQUÍ base64 sin prefijo
                                // Only the subtype is kept, so image/jpeg gives "jpeg". It fills
                                // the request's contentType, and the folder is always "ASESOR".
                                String extension = mediaType.getSubtype();
                                return new FileUploadRequest(base64, extension, "ASESOR");
                            });
                })
                .onErrorResume(e -> {
                    log.error("Error descargando archivo desde URL: {}", urlImage, e);
                    return Mono.empty();
                });
    }
}
