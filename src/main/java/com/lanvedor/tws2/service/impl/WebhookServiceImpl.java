/*
 * Routes one incoming messaging webhook event to the right downstream handler, chosen by the
 * conversation's current status. The raw payload is turned into a UserResponse, campaign delivery
 * statuses are notified, and the state service then validates the chat and returns a status
 * string. Each branch takes the ExtractData that ResponseUtil.getMessage builds from the event. It
 * then hands that data to the advisor flow, the campaign think-agent path, LHIA, or the think
 * agent. In the LHIA branch, audio and image messages are first turned into text by transcription
 * or image description. Those media chains run detached and answer 200 at once, while the other
 * branches answer after their downstream call.
 */
package com.lanvedor.tws2.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvedor.tws2.Repository.Services.CampaignMessageDAO;
import com.lanvedor.tws2.client.botpress.service.ApiBotpressService;
import com.lanvedor.tws2.client.fileStorage.FileService;
import com.lanvedor.tws2.client.lhia.service.ApiLhiaService;
import com.lanvedor.tws2.client.whatsapp.service.ApiWhatsAppService;
import com.lanvedor.tws2.data.ExtractData;
import com.lanvedor.tws2.data.TextMessageRequest;
import com.lanvedor.tws2.data.events.UserResponse;
import com.lanvedor.tws2.service.AsesorHiperService;
import com.lanvedor.tws2.service.CampaignService;
import com.lanvedor.tws2.service.LhiaProcessService;
import com.lanvedor.tws2.service.StateConversationService;
import com.lanvedor.tws2.service.ThinkAgentService;
import com.lanvedor.tws2.service.WebhookService;
import com.lanvedor.tws2.utils.MessageTypeUtils;
import com.lanvedor.tws2.utils.ResponseUtil;
import com.lanvedor.tws2.utils.StatusUtil;

import java.time.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * Lombok's RequiredArgsConstructor builds the constructor from the final fields, so every field
 * below is constructor-injected and the class keeps no other state between calls.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class WebhookServiceImpl implements WebhookService {

    /**
     * Supplies the status string that selects the branch, the callback id stored for a
     * conversation, and the state update to ST_THINKAGENT done on the campaign path.
     */
    private final StateConversationService stateConversationService;

    /**
     * Read for two keys: "tsa.canal.callback.default", the fallback callback id, and
     * "tsa.canal.prefix", which tells campaign channels from advisor channels.
     */
    private final Environment env;

    private final ApiBotpressService apiBotpressService;

    /**
     * Used both for the payload round trip in convertToUserResponse and for parsing the JSON text
     * returned by transcription and image description.
     */
    private final ObjectMapper objectMapper;

    private final ResponseUtil responseUtil;

    private final LhiaProcessService lhiaProcessService;

    /**
     * Gives the text of the last campaign template sent to a conversation, which the campaign path
     * prepends to the user's message.
     */
    private final CampaignMessageDAO campaignMessageDAO;

    /**
     * Downloads audio bytes from the event's file URL and sends the client notice text after
     * think-agent fallbacks.
     */
    private final ApiWhatsAppService whatsAppService;

    private final ApiLhiaService apiLhiaService;

    private final ThinkAgentService thinkAgentService;

    private final AsesorHiperService asesorHiperService;

    private final CampaignService campaignService;

    /**
     * Resolves a storage URL for an attached file before the advisor flow runs.
     */
    private final FileService fileService;

    /**
     * Returns a Mono whose value is the HTTP reply to the webhook sender, so callers must
     * subscribe for any of the work to happen.
     */
    @Override
    public Mono<ResponseEntity<?>> handleWebhook(Object userResponse) {

        // Read once per event and used for the ASESOR branch and as the CAMPANA fallback when the
        // conversation has no stored callback id.
        String defaultCallback = env.getProperty("tsa.canal.callback.default");
        // The payload is converted twice. This first conversion hands the event to the campaign
        // status notice, and its failure sits outside the onErrorResume below, so it reaches the
        // caller as an error signal rather than the 500 response.
        return convertToUserResponse(userResponse).flatMap(metaEvent -> {
            log.info("continua el flujo del evento recibido");
            // Status notification runs before state validation, and then() drops its value.
            // Because then() gets its argument eagerly, the second conversion runs while the chain
            // is built, and only its result waits for the notice. It yields a separate object, so
            // later changes to the message data never touch metaEvent.
            return campaignService.notifyMessageStatuses(metaEvent)
                    .then(convertToUserResponse(userResponse))
                    .flatMap(userBody ->
                            stateConversationService.validateAndUpdateChatFromUserResponse(userBody)
                                    .flatMap(status -> {
                                        log.info("status conversation> " + status);
                                        switch (status) {
                                            // The advisor branch always uses the default callback,
                                            // not the conversation's stored one, and tags the flow
                                            // with ST_ASESOR.
                                            case "ASESOR":
                                                return responseUtil.getMessage(userBody)
                                                        .flatMap(usrBody -> {
                                                            return continuarFlujoAsesor(usrBody, defaultCallback, StatusUtil.ST_ASESOR);
                                                        });
                                            case "CAMPANA":
                                                return responseUtil.getMessage(userBody).flatMap(data -> {
                                                    // An empty lookup falls back to the default
                                                    // callback, so the prefix test below still gets a
                                                    // string.
                                                    return stateConversationService.getCallbackIdFromConversationId(data.getIdConversation())
                                                            .defaultIfEmpty(defaultCallback)
                                                            .flatMap(callbackId -> {
                                                                // String.startsWith throws on a null argument, so
                                                                // "tsa.canal.prefix" must be configured for this
                                                                // branch. A matching callback means a campaign
                                                                // channel and goes to the think-agent campaign path.
                                                                // Any other callback goes to the advisor flow with
                                                                // that same callback and ST_CAMPANA.
                                                                if (callbackId.startsWith(env.getProperty("tsa.canal.prefix"))) {
                                                                    return handleCampaignCase(data);
                                                                } else {
                                                                    return responseUtil.getMessage(userBody)
                                                                            .flatMap(usrBody -> continuarFlujoAsesor(usrBody, callbackId, StatusUtil.ST_CAMPANA));
                                                                }
                                                            });
                                                });
                                            // NORMAL and LHIA share one branch. The message type
                                            // decides whether the content goes to LHIA directly,
                                            // after conversion to text, or to the think agent.
                                            case "NORMAL":
                                            case "LHIA":
                                                return responseUtil.getMessage(userBody).flatMap(body -> {
                                                    log.info("WEBHOOK DATA TO LHIA {}", body);
                                                    // Text, interactive and button messages need no
                                                    // conversion. The reply waits for LHIA, and an LHIA
                                                    // error reaches the outer handler as a 500.
                                                    if (body.getType().equals(MessageTypeUtils.TYPE_TEXT) ||
                                                            body.getType().equals(MessageTypeUtils.TYPE_INTERACTIVE) ||
                                                            body.getType().equals(MessageTypeUtils.TYPE_BUTTON)) {
                                                        log.info("IS A TEXT OR INTERACTIVE MESSAGE TO LHIA");
                                                        return lhiaProcessService.sendMessageLhiaSwitch(body)
                                                                .map(res -> ResponseEntity.ok().build());
                                                    }
                                                    if (body.getType().equals(MessageTypeUtils.TYPE_AUDIO)) {
                                                        log.info("IS AN AUDIO MESSAGE TO LHIA, downloading audio file...");
                                                        // The chain is started with subscribe() and not
                                                        // returned, so the sender gets 200 at once. No error
                                                        // or result from download, transcription or LHIA
                                                        // reaches the reply.
                                                        whatsAppService.downloadFileFromUrl(body.getFile())
                                                                .flatMap(audioBytes -> {
                                                                    log.info("Audio downloaded, size: {} bytes. Sending to transcription API...", audioBytes.length);
                                                                    return apiLhiaService.transcribeAudio(audioBytes);
                                                                })
                                                                .flatMap(transcriptionJson -> {
                                                                    log.info("TRANSCRIPTION RESULT: {}", transcriptionJson);
                                                                    try {
                                                                        JsonNode jsonNode = objectMapper.readTree(transcriptionJson);
                                                                        // path().asText("") yields "" when the field is
                                                                        // missing or JSON null, so both cases take the
                                                                        // empty-transcription error below.
                                                                        String transcripcion = jsonNode.path("transcripcion").asText("");
                                                                        if (transcripcion.isEmpty()) {
                                                                            log.warn("Transcription is empty, continuing to thinkAgent flow");
                                                                            // Raising an error here, rather than completing
                                                                            // empty, is what routes an empty transcription into
                                                                            // the think-agent fallback.
                                                                            return Mono.error(new RuntimeException("Empty transcription"));
                                                                        }
                                                                        // The body is changed in place into a text message,
                                                                        // so LHIA handles the transcription as if the user
                                                                        // had typed it.
                                                                        body.setMessage(transcripcion);
                                                                        body.setType(MessageTypeUtils.TYPE_TEXT);
                                                                        return lhiaProcessService.sendMessageLhiaSwitch(body);
                                                                    } catch (Exception e) {
                                                                        log.error("Error parsing transcription JSON: {}", e.getMessage());
                                                                        return Mono.error(e);
                                                                    }
                                                                })
                                                                .onErrorResume(e -> {
                                                                    log.error("Audio transcription failed, falling back to thinkAgent: {}", e.getMessage());
                                                                    return thinkAgentService.sendMessageToTSA(body, null)
                                                                            .flatMap(res -> {
                                                                                log.info("THINKAGENT RESPONSE {}", res);
                                                                                TextMessageRequest textMessagaReq = new TextMessageRequest(
                                                                                        body.getIdConversation(), StatusUtil.MSG_NOTIFICACION_CLIENTE_ARCHIVOS_ASESOR);
                                                                                return whatsAppService.sendTextMessage(textMessagaReq).then();
                                                                            });
                                                                })
                                                                .subscribe();
                                                        return Mono.just(ResponseEntity.ok().build());
                                                    }
                                                    if (body.getType().equals(MessageTypeUtils.TYPE_IMAGE)) {
                                                        log.info("IS AN IMAGE MESSAGE TO LHIA, describing image...");
                                                        // Detached like the audio chain: a token is fetched
                                                        // first, and its access token is passed with the
                                                        // file URL to the description call.
                                                        apiLhiaService.getToken()
                                                                .flatMap(tokenModel -> apiLhiaService.describeImage(body.getFile(), tokenModel.getAccessToken()))
                                                                .flatMap(describeJson -> {
                                                                    try {
                                                                        JsonNode jsonNode = objectMapper.readTree(describeJson);
                                                                        // The description is read from the "payload" field;
                                                                        // a missing or null field gives "" and takes the
                                                                        // error path.
                                                                        String description = jsonNode.path("payload").asText("");
                                                                        if (description.isEmpty()) {
                                                                            return Mono.error(new RuntimeException("Empty image description"));
                                                                        }
                                                                        String caption = body.getMessage();
                                                                        String message = getMessageCaption(description, caption);
                                                                        // Replace message content with description text
                                                                        body.setMessage(message);
                                                                        body.setType(MessageTypeUtils.TYPE_TEXT);
                                                                        // Unlike the audio path, an LHIA failure here is
                                                                        // logged and turned into empty completion. It
                                                                        // therefore never reaches the fallback below, and
                                                                        // the client gets neither an LHIA reply nor the
                                                                        // notice.
                                                                        return lhiaProcessService.sendMessageLhiaSwitch(body)
                                                                                .onErrorResume(lhiaError -> {
                                                                                    log.error("LHIA processing failed after image description: {}", lhiaError.getMessage());
                                                                                    return Mono.empty();
                                                                                });
                                                                    } catch (Exception e) {
                                                                        log.error("Error parsing image description JSON: {}", e.getMessage());
                                                                        return Mono.error(e);
                                                                    }
                                                                })
                                                                .onErrorResume(e -> {
                                                                    log.error("Image description failed, falling back to thinkAgent: {}", e.getMessage());
                                                                    return thinkAgentService.sendMessageToTSA(body, null)
                                                                            .flatMap(res -> {
                                                                                TextMessageRequest textMessagaReq = new TextMessageRequest(
                                                                                        body.getIdConversation(), StatusUtil.MSG_NOTIFICACION_CLIENTE_ARCHIVOS_ASESOR);
                                                                                return whatsAppService.sendTextMessage(textMessagaReq).then();
                                                                            });
                                                                })
                                                                .subscribe();
                                                        return Mono.just(ResponseEntity.ok().build());
                                                    } else {

                                                        // Any other message type goes to the think agent,
                                                        // and the client is told via
                                                        // MSG_NOTIFICACION_CLIENTE_ARCHIVOS_ASESOR. The
                                                        // reply waits for both calls. If either completes
                                                        // empty, the returned Mono completes empty and no
                                                        // response entity is emitted.
                                                        return  thinkAgentService.sendMessageToTSA(body, null)
                                                                .flatMap(res -> {
                                                                    log.info("THINKAGENT RESPONSE {}", res);
                                                                    TextMessageRequest textMessagaReq = new TextMessageRequest(
                                                                            body.getIdConversation(), StatusUtil.MSG_NOTIFICACION_CLIENTE_ARCHIVOS_ASESOR
                                                                    );
                                                                    return whatsAppService.sendTextMessage(textMessagaReq).flatMap(metaRes -> {
                                                                        log.info("Mensaje enviado a WhatsApp: {}", metaRes);
                                                                        return Mono.just(ResponseEntity.ok().build());
                                                                    });
                                                                });
                                                    }
                                                });
                                            // Forwards with a null agent username, unlike the
                                            // campaign path, and replies 200 once the think agent
                                            // answers.
                                            case "THINKAGENT":
                                                return responseUtil.getMessage(userBody)
                                                        .flatMap(body -> {
                                                            return thinkAgentService.sendMessageToTSA(body, null)
                                                                    .flatMap(res -> {
                                                                        log.info("THINKAGENT RESPONSE {}", res);
                                                                        return Mono.just(ResponseEntity.ok().build());
                                                                    });
                                                        });
                                            // Any unlisted status forwards nothing and replies 200
                                            // with body "OK".
                                            default:
                                                return Mono.just(ResponseEntity.ok("OK"));
                                        }
                                    })
                    ).onErrorResume(e -> {
                        // Errors from status notification, the second conversion, state validation
                        // and every returned branch Mono land here and become a 500. Errors in the
                        // detached audio and image chains do not.
                        log.error("Error handling webhook: ", e);
                        return Mono.just(ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Internal Server Error"));
                    });
        });
    }

    /**
     * Prepends a non-empty caption to the description with one space. Caption "look" and
     * description "a red car" give "look a red car"; a null or empty caption gives "a red car".
     */
    private String getMessageCaption(String description, String caption) {
        return caption != null && !caption.isEmpty() ? caption + " " + description : description;
    }

    /**
     * Serializes whatever object the webhook received to JSON and reads it back as UserResponse,
     * so any shape Jackson can write and map is accepted. Any failure in either step becomes a
     * RuntimeException with a fixed message, and the original cause is only logged.
     */
    private Mono<UserResponse> convertToUserResponse(Object userResponse) {
        log.info("Converting user response: {}", userResponse);
        try {
            String json = objectMapper.writeValueAsString(userResponse);
            System.err.println("json: 1" + json);
            UserResponse userBody = objectMapper.readValue(json, UserResponse.class);
            return Mono.just(userBody);
        } catch (Exception e) {
            log.error("Error converting user response: ", e);
            return Mono.error(new RuntimeException("Invalid user response format"));
        }
    }

    /**
     * Looks up the conversation's callback id, then the latest agent username for that
     * conversation and channel, and passes the username to the think agent. Either lookup
     * completing empty is replaced by "", so the send always happens. This is the only think-agent
     * call in the class that passes a username.
     */
    private Mono<ResponseEntity<?>> handleThinkAgentCase(ExtractData data) {
        // Obtener canal a partir del idConversation
        return stateConversationService.getCallbackIdFromConversationId(data.getIdConversation())
                .defaultIfEmpty("")
                .flatMap(canal -> {
                    // Obtener Agente-Username reciente
                    return campaignService.getLatestAgentUserName(data.getIdConversation(), canal)
                            .defaultIfEmpty("")
                            .flatMap(agentUsername -> {
                                log.info("Enviando respuesta de campaña a TSA - idConversation: {}, Canal: {}, Agente-Username: {}",
                                        data.getIdConversation(), canal, agentUsername
                                );
                                // Enviar pasando el agentUsername
                                return thinkAgentService.sendMessageToTSA(data, agentUsername)
                                        .map(res -> ResponseEntity.ok().build());
                            });
                });
    }


    private Mono<ResponseEntity<?>> handleCampaignCase(ExtractData data) {
        log.info("CAMPAÑA, data {}", data);

        // If the DAO completes empty, nothing below runs and the webhook Mono completes without a
        // response entity.
        return campaignMessageDAO.findLastMessageTemplateByConversationId(data.getIdConversation())
                .flatMap(campaignMessage -> {
                    // A blank template means there is no campaign text to merge, so the state is
                    // switched and the message is forwarded unchanged.
                    if (campaignMessage.isBlank()) {
                        return stateConversationService.updateStateByConversationId(
                                        data.getIdConversation(),
                                        StatusUtil.ST_THINKAGENT
                                )
                                .then(handleThinkAgentCase(data));
                    }

                    String newMessageModified = "";
                    // A null user message is treated as "" so the merged text never contains
                    // "null".
                    String messageOriginal = data.getMessage() == null ? "" : data.getMessage();

                    // Media messages are sent twice: first a text copy naming the campaign, then
                    // the original with its file.
                    if (!data.getType().equals(MessageTypeUtils.TYPE_TEXT)) {
                        // The copy constructor keeps data untouched, so the second send still
                        // carries the original type and file.
                        ExtractData textMessageModel = new ExtractData(data);

                        newMessageModified =
                                "*Msg usuario:* [Archivo adjunto en el siguiente mensaje]\n" +
                                        "*Campaña:* " + campaignMessage;

                        textMessageModel.setMessage(newMessageModified);
                        textMessageModel.setType(MessageTypeUtils.TYPE_TEXT);

                        log.warn("EL MENSAJE DE CAMPANA CON ARCHIVOS ES: {}", data.getMessage());

                        // Primero enviar el mensaje SIN archivo, luego el original
                        return stateConversationService.updateStateByConversationId(
                                        data.getIdConversation(),
                                        StatusUtil.ST_THINKAGENT
                                )
                                .then(
                                        handleThinkAgentCase(textMessageModel)
                                                .delayElement(Duration.ofSeconds(3))
                                                .flatMap(res -> handleThinkAgentCase(data))
                                );
                    }

                    // -------- CASO NORMAL (text) --------
                    newMessageModified = "*Msg usuario:* " + messageOriginal +
                            "\n*Campaña:* " + campaignMessage;

                    // With message "Hi" and template "Promo X", data now holds "*Msg usuario:*
                    // Hi", a newline, and "*Campaña:* Promo X".
                    data.setMessage(newMessageModified);

                    log.warn("EL MENSAJE DE CAMPANA ES: {}", data.getMessage());
                    // then() waits for the state change before forwarding, so an update error
                    // skips the send and reaches the webhook's 500 handler.
                    return stateConversationService.updateStateByConversationId(
                                    data.getIdConversation(),
                                    StatusUtil.ST_THINKAGENT
                            )
                            .then(handleThinkAgentCase(data));
                });
    }


    /**
     * Prepares the advisor payload and hands it, with the callback id and state tag, to the
     * advisor flow. When a file is attached, the message text is replaced by a URL.
     */
    private Mono<ResponseEntity<?>> continuarFlujoAsesor(ExtractData usrBody, String callbackId, String estado) {
        // If there's a file, fetch the URL using file service before setting the message
        String fileUrl = usrBody.getFile();
        Mono<ExtractData> updatedBodyMono;
        if (fileUrl != null && !fileUrl.isEmpty()) {
            // defer() keeps the storage call from starting until the returned Mono is subscribed,
            // so it runs only when the advisor flow is actually reached.
            updatedBodyMono = Mono.defer(() -> fileService.getUrlFileStorage(fileUrl)
                    .defaultIfEmpty("")
                    .map(newUrl -> {
                        if (newUrl != null && !newUrl.isEmpty()) {
                            usrBody.setMessage(newUrl);
                        } else {
                            // fallback: use original file URL if storage didn't return an address
                            usrBody.setMessage(fileUrl);
                        }
                        // usrBody is changed in place. A storage call that completes empty gives
                        // "", so the original file URL is sent.
                        return usrBody;
                    }));
        } else {
            // With no file, the body goes to the advisor flow with its original message text.
            updatedBodyMono = Mono.just(usrBody);
        }

        return updatedBodyMono.flatMap(updatedBody ->
                asesorHiperService.flujoAsesor(updatedBody, callbackId, estado)
        );
    }


}
