package com.lanvedor.tws2.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvedor.tws2.Documents.HistoryConversationItem;
import com.lanvedor.tws2.Repository.Services.CampaignMessageDAO;
import com.lanvedor.tws2.client.botpress.service.ApiBotpressService;
import com.lanvedor.tws2.client.lhia.service.ApiLhiaService;
import com.lanvedor.tws2.client.lhiaflow.LhiaFlowRequest;
import com.lanvedor.tws2.client.lhiaflow.service.ApiLhiaFLowService;
import com.lanvedor.tws2.client.whatsapp.service.ApiWhatsAppService;
import com.lanvedor.tws2.data.ExtractData;
import com.lanvedor.tws2.data.TextMessageRequest;
import com.lanvedor.tws2.data.UserResponse;
import com.lanvedor.tws2.service.HistoryConversationItemService;
import com.lanvedor.tws2.service.LhiaProcessService;
import com.lanvedor.tws2.service.StateConversationService;
import com.lanvedor.tws2.service.ThinkAgentService;
import com.lanvedor.tws2.utils.MessageTypeUtils;
import com.lanvedor.tws2.utils.ResponseUtil;
import com.lanvedor.tws2.utils.StatusUtil;

import java.time.Duration;

import lombok.AllArgsConstructor;
import lombok.Data;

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
@RequestMapping("webhook")
@AllArgsConstructor
@Data
public class WebhookController {

    private static final Logger log = LoggerFactory.getLogger(WebhookController.class);
    private final StateConversationService stateConversationService;
    private final Environment env;
    private final ApiBotpressService apiBotpressService;
    private final ObjectMapper objectMapper;
    private final ApiLhiaFLowService apiLhiaFLowService;
    private final ResponseUtil responseUtil;
    private final ApiLhiaService apiLhiaService;
    private final LhiaProcessService lhiaProcessService;
    private final CampaignMessageDAO campaignMessageDAO;
    private final ApiWhatsAppService whatsAppService;
    private final HistoryConversationItemService historyConversationService;
    private final ThinkAgentService thinkAgentService;

    
    @GetMapping("")
    public Mono<ResponseEntity<String>> verifyWebhook(
            @RequestParam(name = "hub.verify_token", required = false) String verifyToken, 
            @RequestParam(name = "hub.challenge", required = false) String challenge) {
        
        log.info("Verificando webhook con challenge: {}", challenge);
        String VERIFY_TOKEN = env.getProperty("whatsapp.verify.token");
        
        if (VERIFY_TOKEN.equals(verifyToken)) {
            return Mono.just(new ResponseEntity<>(challenge, HttpStatus.OK));
        } else {
            log.error("Error de verificación: token no coincide");
            return Mono.just(new ResponseEntity<>("Error de verificación", HttpStatus.FORBIDDEN));
        }
    }

    @PostMapping("/test")
    public Mono<String> testcallback(@RequestBody Object body){
        log.info("test hook {}",body);
        return Mono.just("");
    }
    
    @PostMapping("/hook")
    public Mono<ResponseEntity<?>> handleWebhookTest(@RequestBody Object body) {
        log.info("test hook {}",body);
        return apiBotpressService.notifyWebHook(body)
                .then()
                .map(res -> ResponseEntity.ok(res));
    }

    private Mono<ResponseEntity<?>> flujoAsesor(
        UserResponse userBody, 
        String defaultCallback, 
        String estado) { 
        
        return responseUtil.getMessage(userBody)
            .flatMap(usrBody -> {
                log.info("WEBHOOK DATA {}", usrBody);
                return stateConversationService.getCallbackIdFromConversationId(usrBody.getIdConversation())
                    .defaultIfEmpty(defaultCallback)
                    .flatMap(callbackId -> {
                        LhiaFlowRequest messageModel = new LhiaFlowRequest();
                        messageModel.setChannel(usrBody.getCanal());
                        messageModel.setConversationChatId(usrBody.getIdConversation());
                        messageModel.setNick(usrBody.getNick());
                        messageModel.setMessage(usrBody.getMessage());
                        messageModel.setFile(usrBody.getFile());
                        messageModel.setCallbackId(callbackId == null ? defaultCallback : callbackId);
                        messageModel.setType(usrBody.getType());
                        messageModel.setLongitude(usrBody.getLongitude());
                        messageModel.setLatitude(usrBody.getLatitude());
                        log.info("messageModel {}", messageModel);

                        if (StatusUtil.ST_CAMPANA.equals(estado)) {
                            return campaignMessageDAO.findLastMessageTemplateByConversationId(usrBody.getIdConversation())
                                .flatMap(message -> {
                                    if (!message.isBlank()) {
                                        String messageOriginal = messageModel.getMessage() == null ? "" : messageModel.getMessage();
                                        String newMessageModified = "Msg usuario: " + messageOriginal + "\n;" + "Campaña: " + message;
                                        messageModel.setMessage(newMessageModified);
                                        log.warn("EL ESTADO ACTUAL ES: {}", messageModel.getMessage());

                                        if (!messageModel.getType().equals(MessageTypeUtils.TYPE_TEXT)) {
                                            LhiaFlowRequest textMessageModel = new LhiaFlowRequest();
                                            textMessageModel.setChannel(messageModel.getChannel());
                                            textMessageModel.setConversationChatId(messageModel.getConversationChatId());
                                            textMessageModel.setNick(messageModel.getNick());
                                            textMessageModel.setMessage("Campaña: " + message);
                                            textMessageModel.setCallbackId(messageModel.getCallbackId());
                                            textMessageModel.setType(MessageTypeUtils.TYPE_TEXT);

                                            return apiLhiaFLowService.sendMesssageToAsesor(textMessageModel)
                                                .then(historyConversationService.saveHistoryConversations(textMessageModel, "USER"))
                                                .then(apiLhiaFLowService.sendMesssageToAsesor(messageModel)
                                                    .then(historyConversationService.saveHistoryConversations(messageModel, "USER"))
                                                    .then(stateConversationService.validateAndUpdateChat(
                                                        messageModel.getConversationChatId(), StatusUtil.ST_ASESOR, callbackId))
                                                    .map(res -> ResponseEntity.ok().build()));
                                        } else {
                                            return apiLhiaFLowService.sendMesssageToAsesor(messageModel)
                                                .then(historyConversationService.saveHistoryConversations(messageModel, "USER"))
                                                .then(stateConversationService.validateAndUpdateChat(
                                                    messageModel.getConversationChatId(), StatusUtil.ST_ASESOR, callbackId))
                                                .map(res -> ResponseEntity.ok().build());
                                        }
                                    }
                                    return apiLhiaFLowService.sendMesssageToAsesor(messageModel)
                                        .map(res -> ResponseEntity.ok().build());
                                });
                        } else if (StatusUtil.ST_LHIA.equals(estado)) {
                            return apiLhiaFLowService.sendMesssageToAsesor(messageModel)
                                .defaultIfEmpty("")
                                .flatMap(data -> saveHistoryConversations(messageModel, data))
                                .flatMap(result -> {
                                    TextMessageRequest textMessagaReq = new TextMessageRequest(
                                        messageModel.getConversationChatId(),
                                        StatusUtil.MSG_NOTIFICACION_CLIENTE_ARCHIVOS_ASESOR);
                                    
                                    return whatsAppService.sendTextMessage(textMessagaReq)
                                        .flatMap(res -> {
                                            log.info("Mensaje enviado a WhatsApp: {}", res);
                                            return Mono.just(ResponseEntity.ok().build());
                                        });
                                });
                        } else {
                            return apiLhiaFLowService.sendMesssageToAsesor(messageModel)
                                .defaultIfEmpty("")
                                .flatMap(data -> saveHistoryConversations(messageModel, data))
                                .flatMap(result -> {
                                    String mensajeToAnalis = messageModel.getMessage() != null ? 
                                        messageModel.getMessage().toUpperCase().replace(" ", "") : "";
                                        
                                    if (mensajeToAnalis.equals(estado)) {
                                        TextMessageRequest textMessagaReq = new TextMessageRequest(
                                            messageModel.getConversationChatId(), StatusUtil.MSG_SOLICITUD_ASESOR);
                                        
                                        return whatsAppService.sendTextMessage(textMessagaReq)
                                            .flatMap(res -> {
                                                log.info("Mensaje enviado a WhatsApp: {}", res);
                                                return Mono.just(ResponseEntity.ok().build());
                                            });
                                    }
                                    return Mono.just(ResponseEntity.ok().build());
                                })
                                .doOnError(error -> log.error("Error occurred during message sending", error))
                                .onErrorResume(error -> Mono.just(
                                    ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build()));
                        }
                    });
            });
    }

    private Mono<ResponseEntity<?>> handleCampaignCase(ExtractData data) {
        log.info("CAMPAÑA, data {}",data);
        
        return campaignMessageDAO.findLastMessageTemplateByConversationId(data.getIdConversation())
            .flatMap(campaignMessage -> {
                if(!campaignMessage.isBlank()) {
                    String newMessageModified = "";
                    final String messageOriginal = data.getMessage() == null ? "" : data.getMessage();
                    
                    if(!data.getType().equals(MessageTypeUtils.TYPE_TEXT)) {
                        ExtractData textMessageModel = new ExtractData(data);
                        newMessageModified = "*Msg usuario:* [Archivo adjunto en el siguiente mensaje]\n" +
                                "*Campaña:* " + campaignMessage;
                        textMessageModel.setMessage(newMessageModified);
                        textMessageModel.setType(MessageTypeUtils.TYPE_TEXT);
                        log.warn("EL MENSAJE DE CAMPANA CON ARCHIVOS ES: {}", data.getMessage());

                        return stateConversationService.updateStateByConversationId(
                                data.getIdConversation(), 
                                StatusUtil.ST_THINKAGENT)
                            .then(handleThinkAgentCase(textMessageModel)
                                .delayElement(Duration.ofSeconds(3))
                                .flatMap(res -> handleThinkAgentCase(data))
                            );
                    } else {
                        newMessageModified = "*Msg usuario:* " + messageOriginal + "\n" +
                                "*Campaña:* " + campaignMessage;
                        data.setMessage(newMessageModified);
                        log.warn("EL MENSAJE DE CAMPANA ES: {}", data.getMessage());
                    }
                }
                
                return stateConversationService.updateStateByConversationId(
                        data.getIdConversation(), 
                        StatusUtil.ST_THINKAGENT)
                    .then(handleThinkAgentCase(data));
            });
    }

    private Mono<ResponseEntity<?>> handleThinkAgentCase(ExtractData data) {
        return thinkAgentService.sendMessageToTAS(data)
            .map(res -> {
                log.info("THINKAGENT RESPONSE: {}", res);
                return ResponseEntity.ok().build();
            });
    }

    @PostMapping("sendMessageToAsesorFromApiStatus")
    public Mono<ResponseEntity<String>> sendMessagetoAsesorFromApi(@RequestBody LhiaFlowRequest body){
        body.setCallbackId(env.getProperty("tsa.canal.callback.ventas"));
        return apiLhiaFLowService.sendMesssageToAsesor(body)
            .defaultIfEmpty("")
            .flatMap(data -> saveHistoryConversations(body, data))
            .flatMap(result->{
                TextMessageRequest textMessagaReq = new TextMessageRequest(body.getConversationChatId(), StatusUtil.MSG_SOLICITUD_ASESOR);
                return whatsAppService.sendTextMessage(textMessagaReq).flatMap(res->{
                    log.info("Mensaje enviado a WhatsApp: {}", res);
                    return Mono.just(ResponseEntity.ok().body(""));
                });
            })
            .doOnError(error -> log.error("Error occurred during message sending", error))
            .onErrorResume(error -> Mono.just(ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build()));

    }


    @PostMapping("")
    public Mono<ResponseEntity<?>> handleWebhook(@RequestBody Object userResponse) {
       final String defaultCallback = env.getProperty("tsa.canal.callback.default");
        return convertToUserResponse(userResponse)
            .flatMap(userBody -> stateConversationService.validateAndUpdateChatFromUserResponse(userBody)
                .flatMap(status -> {
                    System.err.println("status> " + status);
                    // Guarda el mensaje entrante en el historial sin esperar el resultado
                    responseUtil.getMessage(userBody).
                    flatMap(dataMessage -> {
                        final HistoryConversationItem historyConversationItem=
                        new HistoryConversationItem(
                        dataMessage.getIdConversation(), 
                        dataMessage.getCanal(), 
                        dataMessage.getMessage(), 
                        dataMessage.getMessageId(),
                        StatusUtil.ROL_USER, 
                        status,  
                        dataMessage.getNick()
                        );
                        return historyConversationService.save(historyConversationItem);
                    }).subscribe();
                    
                    switch (status) {
                        case "NORMAL":
                            
                            return responseUtil.getMessage(userBody)
                            .flatMap(data -> {
                                log.info("WEBHOOK DATA {}", data);
                                if (data != null && data.getMessage() != null) {
                                    String message = data.getMessage().replaceAll(" ", "").toUpperCase();
                                    if (message.equals(StatusUtil.ST_FINALIZAR)) {
                                        data.setButtonId(StatusUtil.ST_FINALIZAR);
                                        return lhiaProcessService.sendMessageLhiaSwitch(data)
                                            .map(res -> ResponseEntity.ok().build());
                                    }
                                }
                                if(data != null && data.getMessage() != null){
                                    String message = data.getMessage().replaceAll(" ", "").toUpperCase();
                                    if (message.contains("ELCHATFUECERRADO")) {
                                        data.setButtonId(StatusUtil.ST_FINALIZAR);
                                    return lhiaProcessService.sendMessageLhiaSwitch(data)
                                    .map(res -> ResponseEntity.ok().build());
                                    }
                                }
                                return apiBotpressService.notifyWebHook(userResponse)
                                    .map(res -> ResponseEntity.ok().build());
                            });
                        case "ASESOR":
                            log.info("user body {}", userBody);
                            return flujoAsesor(userBody, defaultCallback, StatusUtil.ST_ASESOR);
                        case "CAMPANA":
                            
                            return responseUtil.getMessage(userBody)
                                .flatMap(data -> 
                                    stateConversationService.getCallbackIdFromConversationId(data.getIdConversation())
                                        .defaultIfEmpty(defaultCallback)
                                        .flatMap(callbackId -> {
                                            if (callbackId.startsWith(env.getProperty("tsa.canal.prefix"))) {
                                                return handleCampaignCase(data);
                                            } else {
                                                return flujoAsesor(userBody, callbackId, StatusUtil.ST_CAMPANA);
                                            }
                                        })
                                );
                        case "LHIA":
                            return responseUtil.getMessage(userBody).flatMap(body->{
                                log.info("WEBHOOK DATA TO LHIA {}", body);
                                if (!body.getType().equals(MessageTypeUtils.TYPE_TEXT) && !body.getType().equals(MessageTypeUtils.TYPE_INTERACTIVE)) {
                                    return flujoAsesor(userBody, defaultCallback, StatusUtil.ST_LHIA);
                                } else {
                                    
                                    log.info("IS A TEXT OR INTERACTIVE MESSAGE TO LHIA");
                                    return lhiaProcessService.sendMessageLhiaSwitch(body)
                                    .map(res -> ResponseEntity.ok().build());
                                }
                            });
                        
                            case "THINKAGENT":
                                return responseUtil.getMessage(userBody)
                                    .flatMap(body -> thinkAgentService.sendMessageToTAS(body)
                                        .flatMap(res -> {
                                            log.info("THINKAGENT RESPONSE {}", res);
                                            return Mono.just(ResponseEntity.ok().build());
                                        })
                                    );
                        default:
                            return Mono.just(ResponseEntity.ok("OK"));
                    }
                })
            )
            .onErrorResume(e -> {
                log.error("Error handling webhook: ", e);
                return Mono.just(ResponseEntity.status(500).body("Internal Server Error"));
            });
    }




    

private Mono<UserResponse> convertToUserResponse(Object userResponse) {
    try {
        // Convertir el objeto recibido a JSON
        String json = objectMapper.writeValueAsString(userResponse);
        
        System.err.println("json: 1" + json);
        
        // Intentar deserializar directamente a UserResponse
        UserResponse userBody = objectMapper.readValue(json, UserResponse.class);
        return Mono.just(userBody);
    } catch (Exception e) {
        log.error("Error converting user response: ", e);
        return Mono.error(new RuntimeException("Invalid user response format"));
    }
}

    private Mono<String> saveHistoryConversations(
        LhiaFlowRequest messageModel,
        String data) {
            System.out.println(messageModel);
            final HistoryConversationItem userHistoryConversation = new HistoryConversationItem(
                messageModel.getConversationChatId(), 
                messageModel.getChannel(), 
                messageModel.getMessage() != null ? messageModel.getMessage() : 
                    "Archivo de tipo ["+messageModel.getType()+"]", "USER", "ASESOR", messageModel.getNick());
            return historyConversationService.save(userHistoryConversation).thenReturn(data);
        
    }
    
}
