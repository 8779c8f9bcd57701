/*
 * Keeps a stored state and callback id for each conversation id and moves conversations between
 * StatusUtil states as messages and events arrive. Each state change on a stored conversation goes
 * through validateAndUpdateChat, which updates the record or creates it when missing, so the other
 * methods only choose which state and callback to write. API texts and WhatsApp webhook payloads
 * first create a missing conversation or save the user's response, then particular message texts
 * switch the state, and the resulting state is returned. updateStateConversation maps an event
 * name to a state and, for adviser hand-offs, forwards an opening message to TSA or the Lhia flow.
 */
package com.lanvedor.tws2.service.impl;

import com.lanvedor.tws2.Documents.CampaignModel;
import com.lanvedor.tws2.Documents.ResponseModel;
import com.lanvedor.tws2.Documents.StateConversation;
import com.lanvedor.tws2.Repository.Services.CampaignMessageDAO;
import com.lanvedor.tws2.Repository.Services.ConversationDAO;
import com.lanvedor.tws2.client.lhiaflow.LhiaFlowRequest;
import com.lanvedor.tws2.client.lhiaflow.service.ApiLhiaFLowService;
import com.lanvedor.tws2.client.tsa.TsaApiService;
import com.lanvedor.tws2.client.whatsapp.service.ApiWhatsAppService;
import com.lanvedor.tws2.data.TextMessageRequest;
import com.lanvedor.tws2.data.events.UserResponse;
import com.lanvedor.tws2.data.events.contact.Contact;
import com.lanvedor.tws2.data.state.UpdateStateConversationRequest;
import com.lanvedor.tws2.data.tsa.RequestMessageModel;
import com.lanvedor.tws2.service.StateConversationService;
import com.lanvedor.tws2.service.UserResponseService;
import com.lanvedor.tws2.service.WhatsappService;
import com.lanvedor.tws2.utils.MessageTypeUtils;
import com.lanvedor.tws2.utils.ResponseUtil;
import com.lanvedor.tws2.utils.StatusUtil;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Slf4j
@Service
@RequiredArgsConstructor
@Data
public class StateConversationServiceImpl implements StateConversationService {

    private final UserResponseService userResponseService;
    private final ApiLhiaFLowService apiLhiaFLowService;
    private final CampaignMessageDAO campaignMessageDAO;
    private final ApiWhatsAppService apiWhatsAppService;
    private final ConversationDAO conversationDAO;
    private final ResponseUtil responseUtil;
    /**
     * Read on each call for the default callback property; getProperty returns null when the key
     * is not configured.
     */
    private final Environment env;
    private final TsaApiService thinkAgentApiService;
    private final WhatsappService whatsappService;


    @Override
    public Mono<String> getStatusCoonversation(String conversationId){
        return conversationDAO.getStatusConversationByConversationId(conversationId);
    }

    @Override
    public Mono<String>  getCallbackIdFromConversationId(String conversationId) {
        return conversationDAO.getCallbackByConversationId(conversationId);
    }

    @Override
    public Mono<String> validateAndUpdateChatFromApi(TextMessageRequest textMessageRequest) {
        // Used both when creating a missing conversation and when a closing message on WhatsApp
        // resets the chat.
        String defaultCallback = env.getProperty("tsa.canal.callback.default");

        ResponseModel userMessage = new ResponseModel();
        userMessage.setBody(textMessageRequest);
        userMessage.setFrom(textMessageRequest.getOrigin());


        // The phone number doubles as the conversation id, so a first message from a number
        // creates its conversation in ST_NORMAL before the response is stored.
        return conversationDAO.existsByConversationId(textMessageRequest.getPhoneNumber())
                .flatMap(exists -> {
                    if (!exists) {
                        // Si no existe la conversación, crear y guardar una nueva
                        return conversationDAO.save(new StateConversation(textMessageRequest.getPhoneNumber(), StatusUtil.ST_NORMAL, defaultCallback))
                                .then(userResponseService.saveUserResponse(userMessage));
                    } else {
                        // Si la conversación ya existe, solo guardar la respuesta del usuario
                        return userResponseService.saveUserResponse(userMessage);
                    }
                })
                .then(Mono.defer(() -> {
                    // Requests lacking origin or channel skip the channel rules and just report
                    // the stored state; the defer above makes this read run only after the save
                    // has completed.
                    if (textMessageRequest.getOrigin() == null || textMessageRequest.getChannel() == null) {
                        return conversationDAO.getStatusConversationByConversationId(textMessageRequest.getPhoneNumber());
                    }

                    // Lowercased so "WhatsApp" and "WHATSAPP" both match the case below.
                    String channel = textMessageRequest.getChannel().toLowerCase();
                    switch (channel) {
                        case "whatsapp":
                            // A message starting with the closing text, after trimming and
                            // uppercasing, resets the chat to ST_NORMAL with the default callback
                            // and reports ST_NORMAL without reading the store again.
                            if (textMessageRequest.getMessage().toUpperCase().trim().startsWith("EL CHAT FUE CERRADO")) {
                                return validateAndUpdateChat(textMessageRequest.getPhoneNumber(), StatusUtil.ST_NORMAL, defaultCallback)
                                        .then(Mono.just(StatusUtil.ST_NORMAL));
                            } else {
                                return conversationDAO.getStatusConversationByConversationId(textMessageRequest.getPhoneNumber());
                            }
                        // Any other channel is answered with ST_NORMAL and the stored state is not
                        // consulted.
                        default:
                            return Mono.just(StatusUtil.ST_NORMAL);
                    }
                }));
    }

    @Override
    public Mono<Void> validateAndUpdateChatFromMetaTemplate(String conversationId, String canalCallback, String campaignMessage, String categoria){
        log.info("Validando y actualizando conversación: {}, estado: {}, callback: {}", conversationId, StatusUtil.ST_CAMPANA, canalCallback);
        // The campaign record is built inside defer so it is only saved after the state has been
        // switched to ST_CAMPANA; a failed state update therefore saves no campaign.
        return validateAndUpdateChat(conversationId,StatusUtil.ST_CAMPANA,canalCallback).then(
                Mono.defer(() -> {
                    CampaignModel camp = new CampaignModel();
                    camp.setConversationId(conversationId);
                    camp.setMessageTemplate(campaignMessage);
                    camp.setCategoria(categoria);
                    camp.setCanal(canalCallback);
                    camp.setSend(true);
                    // The returned Mono completes once this save does, and its errors reach the
                    // caller.
                    return campaignMessageDAO.save(camp).then();
                })
        );

    }

    @Override
    public Mono<String> validateAndUpdateChatFromUserResponse(UserResponse userResponse) {
        String defaultCallback = env.getProperty("tsa.canal.callback.default");
        // Reads contacts from the first entry and first change only; an empty entry or changes
        // list throws here before any Mono is returned.
        List<Contact> from = userResponse.getEntry().get(0).getChanges().get(0).getValue().getContacts();

        ResponseModel response = new ResponseModel();
        response.setBody(userResponse);
        // A payload without a contacts list is stored as "callbackSentMessage", otherwise as
        // "user".
        response.setFrom(from == null ? "callbackSentMessage" : "user");

        // The message data is resolved first, and a missing conversation is created in ST_NORMAL
        // with the default callback before the message text is examined.
        return responseUtil.getMessage(userResponse)
                .flatMap(data -> conversationDAO.existsByConversationId(data.getIdConversation())
                        .flatMap(exists -> {
                            if (!exists) {
                                // Si no existe la conversación, crear y guardar una nueva
                                return conversationDAO.save(new StateConversation(data.getIdConversation(), StatusUtil.ST_NORMAL, defaultCallback))
                                        .thenReturn(data);
                            } else {
                                // Si existe, continuar con el data actual
                                return Mono.just(data);
                            }
                        }))
                .flatMap(data -> {
                    // Passing either of the two command checks below marks the incoming message as
                    // read and returns the new state, in that order, after the state save.
                    if (data != null && data.getMessage() != null) {
                        // All spaces are removed and the text uppercased, so " lhia " becomes
                        // "LHIA"; a StatusUtil constant only matches if it is itself upper case
                        // and has no spaces.
                        String message = data.getMessage().replaceAll(" ", "").toUpperCase();

                        if (message.equals(StatusUtil.ST_LHIA)) {
                            return validateAndUpdateChat(data.getIdConversation(), StatusUtil.ST_LHIA, null)
                                    .then(apiWhatsAppService.markMessageAsRead(data.getMessageId()))
                                    .then(Mono.just(StatusUtil.ST_LHIA));
                        } else if (message.equals(StatusUtil.ST_FINALIZAR)) {
                            return validateAndUpdateChat(data.getIdConversation(), StatusUtil.ST_NORMAL, null)
                                    .then(apiWhatsAppService.markMessageAsRead(data.getMessageId()))
                                    .then(Mono.just(StatusUtil.ST_NORMAL));
                        } else if (data.getMessage().toUpperCase().contains("POR FAVOR CALIFICA ESTA CONVERSACI") || data.getMessage().toUpperCase().contains("EL CHAT FUE CERRADO")) {
                            return validateAndUpdateChat(data.getIdConversation(), StatusUtil.ST_NORMAL, null)
                                    .then(apiWhatsAppService.markMessageAsRead(data.getMessageId()))
                                    .then(Mono.just(StatusUtil.ST_NORMAL));
                        }
                    }
                    // Messages that match no rule change nothing and the current stored state is
                    // emitted.
                    return conversationDAO.getStatusConversationByConversationId(data.getIdConversation());
                });
    }

    @Override
    public Mono<Void> validateStateAsesor(String conversationId) {
        return getStatusCoonversation(conversationId)
                .flatMap(status -> {
                    // Only a conversation not already in ST_ASESOR is switched, and the stored
                    // callback id is reused; an empty status or callback lookup completes without
                    // any update.
                    if (!status.equals(StatusUtil.ST_ASESOR)) {
                        return getCallbackIdFromConversationId(conversationId)
                                .flatMap(callbackId -> validateAndUpdateChat(conversationId, StatusUtil.ST_ASESOR, callbackId)
                                        .then());
                    }
                    return Mono.empty();
                });
    }

    @Override
    public Mono<Void> updateStateByConversationId(String conversationId, String state) {

        // If no callback id is stored for the conversation, flatMap has nothing to act on and the
        // state is left unchanged.
        return getCallbackIdFromConversationId(conversationId).flatMap(
                callbackId -> validateAndUpdateChat(conversationId, state, callbackId).then()
        );
    }

    @Override
    public Mono<String> validateIfConversationWasRedirectedAndEventIdCloseFromHiper(String conversationId, String stateConversation, String callback) {
        return conversationDAO.getStatusConversationByConversationId(conversationId)
            .flatMap(status -> {
                // Emits the previous status (ST_ASESOR), not the new state, so callers can tell a
                // redirected conversation was closed.
                if (status.equals(StatusUtil.ST_ASESOR)) {
                    return validateAndUpdateChat(conversationId, stateConversation, callback).thenReturn(status);
                }
                // Empty when the conversation is not with an adviser, which callers see as a
                // completed Mono with no value.
                return Mono.empty();
            });
    }

    @Override
    public Mono<Void> validateAndUpdateChat(String conversationId, String stateConversation, String callback) {
        log.info("VOLVIENDO A ESTADO: {} CONVERSACION ID: {}", stateConversation, conversationId);
        return conversationDAO.existsByConversationId(conversationId)
                .flatMap(exists -> {
                    log.warn("existe la conversacion: {}", exists);
                    // For an existing record the state and updatedAt are overwritten and active is
                    // set to true for every state, including ST_NORMAL.
                    if (exists) {
                        return conversationDAO.findByConversationId(conversationId)
                                .flatMap(conversation -> {
                                    conversation.setActive(true);
                                    conversation.setStateConversation(stateConversation);
                                    conversation.setUpdatedAt(LocalDateTime.now());
                                    // A null callback keeps whatever callback id is already
                                    // stored, which is why close and command paths pass null.
                                    if (callback != null) {
                                        conversation.setCallbackId(callback);
                                    }
                                    return conversationDAO.save(conversation).then();
                                });
                    } else {
                        // A missing conversation is created with the given state, using the
                        // two-argument constructor when no callback is supplied.
                        StateConversation newConversation = callback == null
                                ? new StateConversation(conversationId, stateConversation)
                                : new StateConversation(conversationId, stateConversation, callback);
                        return conversationDAO.save(newConversation).then();
                    }
                });
    }

    @Override
    public Mono<Void> updateStateCloseConversation(String conversationId){
        log.info("Cerrando conversación: {}", conversationId);
        return validateAndUpdateChat(conversationId, StatusUtil.ST_NORMAL, null);
    }

    @Override
    public Mono<Void> updateStateConversation(UpdateStateConversationRequest body) {
        // Extracción de datos del request con valores por defecto
        String conversationId = body.getConversationId();
        String event = body.getEvent();
        // Requests without a callback id fall back to the configured default, which then decides
        // the adviser route below.
        String callback = body.getCallbackId() == null ? env.getProperty("tsa.canal.callback.default") : body.getCallbackId();
        String nick = body.getNick() == null ? "Desconocido" : body.getNick();
        // A null or blank initial message becomes "Hola"; it is the text forwarded to TSA or to
        // the Lhia flow.
        String initialMessage = body.getInitialMessage() != null && !body.getInitialMessage().isBlank() ? body.getInitialMessage() : "Hola";

        log.info("Actualizando conversación: {}, estado: {}, callback: {}", conversationId, event, callback);

        // Crear el objeto RequestMessageModel a ser enviado a TSA
        RequestMessageModel messageModelTSA = new RequestMessageModel(conversationId, MessageTypeUtils.TYPE_MESSAGE, nick,
                MessageTypeUtils.TYPE_TEXT, initialMessage, null);

        // Procesar el evento según el tipo
        event = event.toUpperCase().trim().replace(" ", "");
        // The event is uppercased, trimmed and stripped of spaces first, so "asesor " and "As
        // esor" both reach the ASESOR case.
        switch (event) {
            case "BOT":
            case "NORMAL":
                return validateAndUpdateChat(conversationId, StatusUtil.ST_NORMAL, callback);

            case "ASESOR":
                // Callbacks starting with "TWS" route the hand-off to TSA under ST_THINKAGENT; any
                // other callback goes to the Lhia flow under ST_ASESOR. In both branches the
                // message is sent only after the state save completes.
                if (callback.startsWith("TWS")) {
                    return validateAndUpdateChat(conversationId, StatusUtil.ST_THINKAGENT, callback)
                            .then(thinkAgentApiService.sendMesssageToAsesor(messageModelTSA, callback).then());
                } else {
                    // Crear la solicitud para el flujo de Lhia
                    LhiaFlowRequest req = new LhiaFlowRequest();
                    // The Lhia request always uses the whatsapp channel and text type, whatever
                    // channel the conversation came from.
                    req.setChannel("whatsapp");
                    req.setMessage(initialMessage);
                    req.setCallbackId(callback);
                    req.setConversationChatId(conversationId);
                    req.setType("text");
                    req.setNick(nick);

                    return validateAndUpdateChat(conversationId, StatusUtil.ST_ASESOR, callback)
                            .then(apiLhiaFLowService.sendMesssageToAsesor(req).then());
                }

            case "LHIA":
                return validateAndUpdateChat(conversationId, StatusUtil.ST_LHIA, callback);

            case "CAMPANA":
                return validateAndUpdateChat(conversationId, StatusUtil.ST_CAMPANA, callback);

            // Unknown events are handed to TSA: the state becomes ST_THINKAGENT, the opening
            // message is sent, then the user is told over WhatsApp that an adviser will contact
            // them. Each step is subscribed only after the previous one completes, and an error
            // stops the later ones.
            default:
                // Lógica por defecto para cualquier otro evento no reconocido
                return validateAndUpdateChat(conversationId, StatusUtil.ST_THINKAGENT, callback)
                        .then(thinkAgentApiService.sendMesssageToAsesor(messageModelTSA, callback))
                        .then(whatsappService.sendTextMessage(conversationId, "En un momento un asesor se pondrá en contacto contigo ⏳"))
                        .then();
        }
    }
}
