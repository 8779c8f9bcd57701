/*
 * Exposes conversation-state endpoints under /state: reading a conversation's status, closing a
 * conversation, and applying a state event. Reads and closes go through the conversation-state
 * service, while generic updates go through the validation service after a null check on the
 * request. Because the fields are final, Lombok's @Data generates the constructor Spring uses for
 * injection.
 */
package com.lanvedor.tws2.controller;

import com.lanvedor.tws2.data.state.UpdateStateConversationRequest;
import com.lanvedor.tws2.service.StateConversationService;
import com.lanvedor.tws2.service.StateValidationService;

import java.util.Map;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@Data
@RequestMapping("/state")
public class StateController {

    private final StateConversationService stateConversationService;
    private final StateValidationService stateValidationService;
    private static final Logger log =  LoggerFactory.getLogger(StateController.class);
    private final Environment env;

    @GetMapping("/userStateConversation/{conversationId}")
    public Mono<Map<String, Object>> getUserStateConversation(@PathVariable String conversationId){

        // Each status the service emits becomes an immutable three-key map that echoes the
        // conversation id and fixes event to "status". If the service emits nothing, flatMap
        // produces nothing either.
        return stateConversationService.getStatusCoonversation(conversationId)
                .flatMap(status -> {
                    Map<String,Object> map = Map.of(
                            "conversationId",conversationId,
                            "event","status",
                            "status",status
                    );
                    return Mono.just(map);
                });

    }
    /**
     * conversationId comes from a required query parameter, not the body. A 200 with no body is
     * returned only after the close completes.
     */
    @PostMapping("/updateStateCloseConversation")
    public Mono<ResponseEntity<Void>> updateStateCloseConversation(@RequestParam String conversationId){
        return this.stateConversationService.updateStateCloseConversation(conversationId)
                .thenReturn(ResponseEntity.ok().build());
    }

    @PostMapping("/updateStateConversation")
    public Mono<ResponseEntity<Void>> updateStateConversation(@RequestBody UpdateStateConversationRequest body){
        log.info("updating status conversation {}", body);
        // Validación de campos requeridos
        String conversationId = body.getConversationId();
        String event = body.getEvent();

        // Only null values are rejected here, so empty strings pass through to the validation
        // service.
        if (conversationId == null || event == null) {
            return Mono.just(ResponseEntity.badRequest().build());
        }

        // Delegación al servicio para validar y actualizar el estado
        return stateValidationService.validateState(body)
                .then(Mono.just(ResponseEntity.ok().build()));
    }
}
