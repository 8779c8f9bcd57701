/*
 * Hands a user's message to the advisor flow and records it in conversation history. flujoAsesor
 * resolves the conversation's callback id and builds an LhiaFlowRequest from the ExtractData. In
 * campaign state it adds the last campaign template to the text, sends, saves history and moves
 * the conversation to advisor state; otherwise it sends, saves history and may confirm the request
 * over WhatsApp. sendMessagetoAsesorFromApi forces the configured sales callback, then sends,
 * saves and always confirms. Both outside the campaign path share the private
 * saveHistoryConversations step, which stores the message and passes the advisor's reply through.
 */
package com.lanvedor.tws2.service.impl;

import com.lanvedor.tws2.Documents.HistoryConversationItem;
import com.lanvedor.tws2.Repository.Services.CampaignMessageDAO;
import com.lanvedor.tws2.client.lhiaflow.LhiaFlowRequest;
import com.lanvedor.tws2.client.lhiaflow.service.ApiLhiaFLowService;
import com.lanvedor.tws2.client.whatsapp.service.ApiWhatsAppService;
import com.lanvedor.tws2.data.ExtractData;
import com.lanvedor.tws2.data.TextMessageRequest;
import com.lanvedor.tws2.service.AsesorHiperService;
import com.lanvedor.tws2.service.HistoryConversationItemService;
import com.lanvedor.tws2.service.StateConversationService;
import com.lanvedor.tws2.utils.MessageTypeUtils;
import com.lanvedor.tws2.utils.StatusUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class AsesorHiperServiceImpl implements AsesorHiperService {

    private static final Logger log = LoggerFactory.getLogger(AsesorHiperServiceImpl.class);

       
    /**
     * Read only for the tsa.canal.callback.ventas property in sendMessagetoAsesorFromApi.
     */
    private final Environment env;

    /**
     * Supplies the callback id for a conversation and, in the campaign branch, sets the state to
     * ST_ASESOR after sending.
     */
    private final StateConversationService stateConversationService;

    /**
     * Delivers every LhiaFlowRequest to the advisor; its emitted String is the reply that
     * saveHistoryConversations passes through.
     */
    private final ApiLhiaFLowService apiLhiaFLowService;

    /**
     * Queried only when the state is ST_CAMPANA, to fetch the last template text sent in the
     * conversation.
     */
    private final  CampaignMessageDAO campaignMessageDAO;

    /**
     * Sends the MSG_SOLICITUD_ASESOR confirmation text back to the user's conversation.
     */
    private final ApiWhatsAppService whatsAppService;
    /**
     * Used two ways: the two-argument saveHistoryConversations for campaign-path messages tagged
     * "USER", and save() through the private helper everywhere else.
     */
    private final HistoryConversationItemService historyConversationItemService;

    /**
     * Returns 200 with no body once the message is handed on. The estado argument picks the
     * branch: ST_CAMPANA enters the campaign path, and any other value is compared with the
     * normalized user text to decide whether to send the advisor-request confirmation.
     */
    @Override
    public Mono<ResponseEntity<?>> flujoAsesor(ExtractData usrBody, String defaultCallback, String estado) {
        log.info("WEBHOOK DATA {}", usrBody);
        // An empty lookup falls back to defaultCallback, so the flatMap below still runs for
        // conversations with no stored callback.
        return stateConversationService.getCallbackIdFromConversationId(usrBody.getIdConversation())
                .defaultIfEmpty(defaultCallback)
                .flatMap(callbackId -> {
                    // The request copies channel, conversation id, nick, text, file, type and
                    // coordinates from the incoming data; the callback is the looked-up or default
                    // value.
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
                    // Campaign branch: the text the advisor receives names the campaign the user
                    // is answering.
                    if (StatusUtil.ST_CAMPANA.equals(estado)) {
                        return campaignMessageDAO.findLastMessageTemplateByConversationId(usrBody.getIdConversation()).flatMap(message -> {
                            // A blank template leaves the request unchanged; see the last return
                            // of this lambda.
                            if (!message.isBlank()) {
                                String messageOriginal = messageModel.getMessage() == null ? "" : messageModel.getMessage();
                                // Example: user text "hola" and template "Promo" give "Msg
                                // usuario: hola\n;Campaña: Promo"; a null user text becomes an
                                // empty string first.
                                String newMessageModified = "Msg usuario: " + messageOriginal + "\n;Campaña: " + message;
                                messageModel.setMessage(newMessageModified);
                                log.warn("EL ESTADO ACTUAL ES: {}", messageModel.getMessage());
                                // For a non-text message, a separate text request carrying only
                                // "Campaña: <template>", with the same channel, conversation, nick
                                // and callback, is built and sent ahead of it.
                                if (!messageModel.getType().equals(MessageTypeUtils.TYPE_TEXT)) {
                                    var textMessageModel = new LhiaFlowRequest();
                                    textMessageModel.setChannel(messageModel.getChannel());
                                    textMessageModel.setConversationChatId(messageModel.getConversationChatId());
                                    textMessageModel.setNick(messageModel.getNick());
                                    textMessageModel.setMessage("Campaña: " + message);
                                    textMessageModel.setCallbackId(messageModel.getCallbackId());
                                    textMessageModel.setType(MessageTypeUtils.TYPE_TEXT);
                                    // Each then() subscribes only after the previous step
                                    // completes. The advisor therefore gets the campaign text
                                    // before the media message, each is saved as "USER" history
                                    // right after it is sent, and the state becomes ST_ASESOR
                                    // last; advisor replies are discarded.
                                    return apiLhiaFLowService.sendMesssageToAsesor(textMessageModel)
                                            .then(historyConversationItemService.saveHistoryConversations(textMessageModel,"USER"))
                                            .then(apiLhiaFLowService.sendMesssageToAsesor(messageModel))
                                            .then(historyConversationItemService.saveHistoryConversations(messageModel,"USER"))
                                             .then(stateConversationService.validateAndUpdateChat(messageModel.getConversationChatId(), StatusUtil.ST_ASESOR, callbackId))
                                            .thenReturn(ResponseEntity.ok().build());
                                }
                                // Text message: the combined text goes out as one request,
                                // followed by the history save and the switch to ST_ASESOR.
                                return apiLhiaFLowService.sendMesssageToAsesor(messageModel)
                                        .then(historyConversationItemService.saveHistoryConversations(messageModel,"USER"))
                                        .then(stateConversationService.validateAndUpdateChat(messageModel.getConversationChatId(), StatusUtil.ST_ASESOR, callbackId))
                                        .thenReturn(ResponseEntity.ok().build());
                            }
                            // Blank template: the original request is sent as is, with no history
                            // entry and no state change.
                            return apiLhiaFLowService.sendMesssageToAsesor(messageModel)
                                    .map(res -> ResponseEntity.ok().build());
                        });
                    } else {
                        // defaultIfEmpty keeps an empty advisor reply from skipping the history
                        // save and response steps. Any error in this chain is logged and turned
                        // into a 500; the campaign branch has no such handler, so its errors reach
                        // the caller.
                        return apiLhiaFLowService.sendMesssageToAsesor(messageModel).defaultIfEmpty("")
                                .flatMap(data -> {
                                    // Guardar conversación
                                    return saveHistoryConversations(messageModel, data);
                                })
                                .flatMap(result -> {
                                    // Only literal spaces are removed and letters upper-cased. For
                                    // example, "ases or" becomes "ASESOR", which matches when
                                    // estado is "ASESOR"; a null message yields "" and never
                                    // matches a non-empty estado.
                                    String mensajeToAnalis = messageModel.getMessage() != null ? messageModel.getMessage().toUpperCase().replace(" ", "") : "";
                                    if (mensajeToAnalis.equals(estado)) {
                                        // The confirmation is addressed by conversation id, and
                                        // 200 follows once the WhatsApp send emits its response.
                                        TextMessageRequest textMessagaReq = new TextMessageRequest(messageModel.getConversationChatId(), StatusUtil.MSG_SOLICITUD_ASESOR);
                                        return whatsAppService.sendTextMessage(textMessagaReq).flatMap(res -> {
                                            log.info("Mensaje enviado a WhatsApp: {}", res);
                                            return Mono.just(ResponseEntity.ok().build());
                                        });
                                    } else {
                                        return Mono.just(ResponseEntity.ok().build());
                                    }
                                })
                                .doOnError(error -> log.error("Error occurred during message sending", error))
                                .onErrorResume(error -> Mono.just(ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build()));
                    }
                });
    }

    /**
     * Stores a history item built from the conversation id, text, type and nick; file, coordinates
     * and callback are not recorded. It then re-emits data, so the caller's chain keeps the
     * advisor's reply.
     */
    private Mono<String> saveHistoryConversations(LhiaFlowRequest messageModel, String data) {
        HistoryConversationItem userConversation = HistoryConversationItem.saveConversationFromMeta(
                messageModel.getConversationChatId(),
                messageModel.getMessage(),
                messageModel.getType(),
                messageModel.getNick());
        return historyConversationItemService.save(userConversation)
                .thenReturn(data);
    }

    /**
     * Returns 200 with an empty body after sending, saving history and sending the WhatsApp
     * confirmation, or 500 after logging any error.
     */
    @Override
    public Mono<ResponseEntity<String>> sendMessagetoAsesorFromApi(LhiaFlowRequest body) {

       // The caller's callback id is overwritten in the passed object itself;
       // Environment.getProperty yields null when the property is absent.
       body.setCallbackId(env.getProperty("tsa.canal.callback.ventas"));

        return apiLhiaFLowService.sendMesssageToAsesor(body)
                .defaultIfEmpty("")
                .flatMap(data -> {
                    // Guardar conversación
                    return saveHistoryConversations( body, data);
                })
                .flatMap(result -> {
                    // Unlike flujoAsesor, the confirmation here is sent regardless of the message
                    // text.
                    TextMessageRequest textMessagaReq = new TextMessageRequest(body.getConversationChatId(), StatusUtil.MSG_SOLICITUD_ASESOR);
                    return  whatsAppService.sendTextMessage(textMessagaReq).flatMap(res -> {
                        log.info("Mensaje enviado a WhatsApp: {}", res);
                        return Mono.just(ResponseEntity.ok().body(""));
                    });
                }).doOnError(error -> log.error("Error occurred during message sending", error))
                .onErrorResume(error -> Mono.just(ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build()));
    }

    /**
     * Constructor injection: Spring supplies all six collaborators, which stay final for the
     * bean's lifetime.
     */
    public AsesorHiperServiceImpl(final Environment env,
                                  final StateConversationService stateConversationService,
                                  final ApiLhiaFLowService apiLhiaFLowService,
                                  final CampaignMessageDAO campaignMessageDAO,
                                  final ApiWhatsAppService whatsAppService,
                                  final HistoryConversationItemService historyConversationItemService) {
        this.env = env;
        this.stateConversationService = stateConversationService;
        this.apiLhiaFLowService = apiLhiaFLowService;
        this.campaignMessageDAO = campaignMessageDAO;
        this.whatsAppService = whatsAppService;
        this.historyConversationItemService = historyConversationItemService;
    }
}
