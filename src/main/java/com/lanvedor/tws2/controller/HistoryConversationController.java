/*
 * WebFlux REST endpoints under /history-conversation that read form-encoded fields or a JSON body,
 * apply defaults, and delegate to the conversation and conversation-item services. Paged lookups
 * wrap the service result in 200, or return 204 when the service completes empty. The two
 * migration endpoints wait for the service to finish, then answer 200, or log the error and answer
 * 500. The daily-count and report endpoints pass the raw date strings straight to the item service
 * and return its output as is.
 */
package com.lanvedor.tws2.controller;

import com.lanvedor.tws2.Documents.HistoryConversation;
import com.lanvedor.tws2.Documents.HistoryConversationItem;
import com.lanvedor.tws2.client.whatsapp.data.HistoryConversationDTO;
import com.lanvedor.tws2.service.HistoryConversationItemService;
import com.lanvedor.tws2.service.HistoryConversationService;
import com.lanvedor.tws2.tsa.data.PagedResponse;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Data
@AllArgsConstructor
@RestController
@RequestMapping("/history-conversation")
public class HistoryConversationController {
    /**
     * Used only by the two migration error handlers.
     */
    private static final Logger log = LoggerFactory.getLogger(HistoryConversationController.class);

    private final HistoryConversationService historyConversationService;
    private final HistoryConversationItemService historyConversationItemService;

    @PostMapping("/conversation")
    public Mono<ResponseEntity<PagedResponse<HistoryConversation>>> getHistoryConversations(ServerWebExchange exchange) {
        // Form data arrives asynchronously, so parsing happens inside flatMap. A missing page,
        // size or sortDirection becomes 0, 10 or "desc". A missing filterValue stays null and is
        // passed on as null.
        return exchange.getFormData().flatMap(formData -> {
            // Obtener los parámetros de los inputs del formulario
            String filterParam = formData.getFirst("filterValue");
            String pageParam = formData.getFirst("page");
            String sizeParam = formData.getFirst("size");
            String sortDirectionParam = formData.getFirst("sortDirection");

            // Convertir parámetros a sus tipos correctos si es necesario
            int page = pageParam != null ? Integer.parseInt(pageParam) : 0;
            int size = sizeParam != null ? Integer.parseInt(sizeParam) : 10;
            String sortDirection = sortDirectionParam != null ? sortDirectionParam : "desc";

            return historyConversationService.getHistoryConversations(page, size, sortDirection, filterParam)
                    .map(pagedResponse -> new ResponseEntity<>(pagedResponse, HttpStatus.OK))
                    .defaultIfEmpty(new ResponseEntity<>(HttpStatus.NO_CONTENT)); // Retorna NO_CONTENT si la respuesta es vacía
        });
    }

    @PostMapping("/conversation-item")
    public Mono<ResponseEntity<PagedResponse<HistoryConversationItem>>> getHistoryConversationItems(ServerWebExchange exchange) {
        return exchange.getFormData().flatMap(formData -> {
            // Obtener los parámetros de los inputs del formulario
            String pageParam = formData.getFirst("page");
            String sizeParam = formData.getFirst("size");
            String sortDirectionParam = formData.getFirst("sortDirection");
            String idPlatformParam = formData.getFirst("idPlatform");

            // Convertir parámetros a sus tipos correctos si es necesario
            int page = pageParam != null ? Integer.parseInt(pageParam) : 0;
            int size = sizeParam != null ? Integer.parseInt(sizeParam) : 10;
            String sortDirection = sortDirectionParam != null ? sortDirectionParam : "desc";
            // Unlike filterValue in the conversation endpoint, a missing idPlatform is sent to the
            // service as an empty string, not null.
            String idPlatform = idPlatformParam != null ? idPlatformParam : "";

            return historyConversationItemService.getHistoryConversationItems(page, size, sortDirection, idPlatform)
                    .map(pagedResponse -> new ResponseEntity<>(pagedResponse, HttpStatus.OK))
                    .defaultIfEmpty(new ResponseEntity<>(HttpStatus.NO_CONTENT)); // Retorna NO_CONTENT si la respuesta es vacía
        });
    }
    @PostMapping("/migrate-conversation")
    public Mono<ResponseEntity<Void>> saveMigrateConversation(@RequestBody HistoryConversationDTO dataResponse) {
        // then() ignores any value the save emits and waits only for completion before building
        // the 200. Any error signalled by the service is logged and becomes a body-less 500. No
        // exception reaches the client.
        return historyConversationService.saveHistoryMigrate(dataResponse)
                .then(Mono.just(new ResponseEntity<Void>(HttpStatus.OK))) // Responder OK después de que se complete la migración
                .onErrorResume(e -> {
                    log.error("Error durante la migración", e);
                    return Mono.just(new ResponseEntity<Void>(HttpStatus.INTERNAL_SERVER_ERROR)); // Responder con error si hay fallo
                });
    }
    @PostMapping("/migrate-messages")
    public Mono<ResponseEntity<Void>> saveMigrateMessages(@RequestBody HistoryConversationDTO dataResponse) {
        // Same completion and error mapping as the conversation migration, but it calls the
        // message migration on the same request type.
        return historyConversationService.saveMigrateMessages(dataResponse)
                .then(Mono.just(new ResponseEntity<Void>(HttpStatus.OK))) // Responder OK después de que se complete la migración
                .onErrorResume(e -> {
                    log.error("Error durante la migración", e);
                    return Mono.just(new ResponseEntity<Void>(HttpStatus.INTERNAL_SERVER_ERROR)); // Responder con error si hay fallo
                });
    }

    @PostMapping("/messages-for-day")
    public Flux<Map<String, Object>> getMessagesCountByDay(ServerWebExchange exchange) {
        // flatMapMany is needed because the service returns a Flux. Each emitted map is streamed
        // to the client as one element of the response. startDate and endDate are not parsed or
        // validated here and may be null.
        return exchange.getFormData().flatMapMany(formData -> {
            // Obtener los parámetros de los inputs del formulario
            String startDateParam = formData.getFirst("startDate");
            String endDateParam = formData.getFirst("endDate");

            return historyConversationItemService
                .getMessagesCountByDay(startDateParam, endDateParam);
        });
    }

    @PostMapping("/report-information")
    public Mono<Map<String, Object>> getReportInformationConversations(ServerWebExchange exchange) {
        // The result is a single map rather than a stream, so flatMap is used. The date fields are
        // forwarded unchanged, as in the daily-count endpoint.
        return exchange.getFormData().flatMap(formData -> {
            // Obtener los parámetros de los inputs del formulario
            String startDateParam = formData.getFirst("startDate");
            String endDateParam = formData.getFirst("endDate");

            return historyConversationItemService
                .getReportInformationConversations(startDateParam, endDateParam);
        });
    }
}
