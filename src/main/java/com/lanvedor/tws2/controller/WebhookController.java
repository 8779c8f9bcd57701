/*
 * Receives HTTP calls under /webhook and hands each to a service: GET answers the WhatsApp
 * verification handshake, POST to the root passes incoming events to WebhookService,
 * sendMessageToAsesorFromApiStatus forwards an LHIA flow message to AsesorHiperService, and /tsa
 * forwards TSA agent messages to ThinkAgentService. /test only logs its body, and /hook passes the
 * body to apiBotpressService. The controller keeps no state beyond its injected services and
 * environment, and the services build the responses.
 */
package com.lanvedor.tws2.controller;

import com.lanvedor.tws2.client.botpress.service.ApiBotpressService;
import com.lanvedor.tws2.client.lhiaflow.LhiaFlowRequest;
import com.lanvedor.tws2.data.tsa.RequestMessageModel;
import com.lanvedor.tws2.service.AsesorHiperService;
import com.lanvedor.tws2.service.ThinkAgentService;
import com.lanvedor.tws2.service.WebhookService;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@Data
@RequestMapping("webhook")
@RequiredArgsConstructor
public class WebhookController {

    private static final Logger log = LoggerFactory.getLogger(WebhookController.class);

    private final Environment env;
    private final ApiBotpressService apiBotpressService;
    private final AsesorHiperService asesorHiperService;
    private final WebhookService webhookService;
    private final ThinkAgentService thinkAgentService;


    /**
     * Endpoint para verificar el webhook de WhatsApp
     * @param verifyToken Token de verificación recibido
     * @param challenge Desafío que debe ser devuelto para verificar la conexión
     * @return El challenge si el token es válido
     */
    @GetMapping("")
    public Mono<ResponseEntity<String>> verifyWebhook(
            @RequestParam(name = "hub.verify_token", required = false) String verifyToken,
            @RequestParam(name = "hub.challenge", required = false) String challenge) {

        log.info("Verificando webhook con challenge: {}", challenge);

        // Obtener el token de verificación desde la configuración
        String VERIFY_TOKEN = env.getProperty("whatsapp.verify.token");

        // Verificar que el token recibido coincida con el esperado
        if (VERIFY_TOKEN.equals(verifyToken)) {
            // Responder con el mismo challenge
            return Mono.just(new ResponseEntity<>(challenge, HttpStatus.OK));
        } else {
            // A missing hub.verify_token lands here too, since equals on the configured token is
            // false for null.
            log.error("Error de verificación: token no coincide");
            // Any mismatch answers 403 with a fixed text and does not echo the challenge.
            return Mono.just(new ResponseEntity<>("Error de verificación", HttpStatus.FORBIDDEN));
        }
    }

    @PostMapping("/test")
    public Mono<String> testcallback(@RequestBody Object body){
        log.info("test hook {}",body);
        // Answers an empty string with status 200 whatever the body holds.
        return Mono.just("");
    }

    @PostMapping("/hook")
    public Mono<ResponseEntity<?>> handleWebhookTest(@RequestBody Object body) {
        log.info("test hook {}",body);
        // then() keeps only the completion or error of notifyWebHook and drops any value it emits.
        return this.apiBotpressService.notifyWebHook(body)
                .then()
                .map(res -> ResponseEntity.ok(res));
    }


    @PostMapping("")
    public Mono<ResponseEntity<?>> handleWebhook(@RequestBody Object userResponse){
        // The raw body goes on as an untyped Object, and the service decides the whole response,
        // status included.
        return webhookService.handleWebhook(userResponse);
    }


    @PostMapping("sendMessageToAsesorFromApiStatus")
    public Mono<ResponseEntity<String>> sendMessagetoAsesorFromApi(@RequestBody LhiaFlowRequest body){
        // The service builds the response for the LHIA flow message.
        return asesorHiperService.sendMessagetoAsesorFromApi(body);
    }

    /**
     * TSA posts its agents' messages here (tsa.api.callback.url).
     */
    @PostMapping("/tsa")
    public Mono<ResponseEntity<String>> receiveMessageFromTSA(@RequestBody RequestMessageModel body){
        // The body is handed on unchanged, and the service's response is returned to TSA.
        return thinkAgentService.sendMessageToWhatsappFromTSA(body);
    }
}
