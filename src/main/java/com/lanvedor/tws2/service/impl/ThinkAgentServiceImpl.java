/*
 * Routes chat messages between WhatsApp, the TSA agent platform and the Hiper side reached through
 * the Lhia flow client, and keeps each conversation's state and message history in step. Messages
 * coming from TSA are either redirect events, which hand the conversation to Hiper and close it in
 * TSA, or content, which is sent to WhatsApp according to its payload type and then recorded with
 * its WhatsApp message id. Messages coming from WhatsApp are turned into a TSA request model, sent
 * to the conversation's stored callback channel or a configured default, and saved to history
 * using details from TSA's reply. The redirect methods move whole conversations from Hiper or Lhia
 * into TSA, storing the new state together with the callback id so later messages reach the same
 * TSA channel. All work runs in Reactor chains, so nothing happens until the returned Mono is
 * subscribed; the one exception is the advisor state update in the Hiper redirect, which is
 * subscribed on its own.
 */
package com.lanvedor.tws2.service.impl;

import com.lanvedor.tws2.Documents.HistoryConversationItem;
import com.lanvedor.tws2.Repository.HistoryConversationItemReactive;
import com.lanvedor.tws2.Repository.Services.ConversationDAO;
import com.lanvedor.tws2.client.lhiaflow.LhiaFlowRequest;
import com.lanvedor.tws2.client.lhiaflow.MarcimexCallbackResponse;
import com.lanvedor.tws2.client.lhiaflow.service.ApiLhiaFLowService;
import com.lanvedor.tws2.client.tsa.TsaApiService;
import com.lanvedor.tws2.client.tsa.models.Attachment;
import com.lanvedor.tws2.client.tsa.models.CallbackTsaMessage;
import com.lanvedor.tws2.client.tsa.models.ResponseMessageEvent;
import com.lanvedor.tws2.client.whatsapp.service.ApiWhatsAppService;
import com.lanvedor.tws2.data.ExtractData;
import com.lanvedor.tws2.data.FileMessageRequestFromHiper;
import com.lanvedor.tws2.data.TextMessageRequest;
import com.lanvedor.tws2.data.tsa.RequestMessageModel;
import com.lanvedor.tws2.service.HistoryConversationItemService;
import com.lanvedor.tws2.service.HistoryConversationService;
import com.lanvedor.tws2.service.RedirectConversationService;
import com.lanvedor.tws2.service.StartConversationEvents;
import com.lanvedor.tws2.service.StateConversationService;
import com.lanvedor.tws2.service.ThinkAgentService;
import com.lanvedor.tws2.tsa.utils.TemplateTsaMessages;
import com.lanvedor.tws2.utils.MessageTypeUtils;
import com.lanvedor.tws2.utils.StatusUtil;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * A Spring bean with no mutable fields of its own; every field is a constructor-injected
 * collaborator, and conversation state lives behind StateConversationService and the history
 * services.
 */
@Service
public class ThinkAgentServiceImpl implements ThinkAgentService {

    private static final Logger log = LoggerFactory.getLogger(ThinkAgentServiceImpl.class);
    private final TsaApiService tsaApiService;
    private final StateConversationService stateConversationService;
    private final ApiWhatsAppService whatsAppService;
    private final HistoryConversationItemService historyConversationItemService;
    private final HistoryConversationService historyConversationService;
    private final RedirectConversationService redirectConversationsService;
    private final ApiLhiaFLowService apiLhiaFLowService;
    private final ConversationDAO conversationDAO;
    private final HistoryConversationItemReactive historyConversationItemReactive;
    private final StartConversationEvents startConversationEvents;
    /**
     * Supplies the tsa.canal.callback.default and tsa.canal.callback.ventas properties, read on
     * each call rather than cached.
     */
    private final Environment env;

    @Override
    public Mono<ResponseEntity<String>> sendMessageToWhatsappFromTSA(RequestMessageModel requestMessageModel) {
        // The history item is built before anything is sent, and its meta id is filled in only
        // after the WhatsApp send returns, so a failed or empty send never saves it.
        HistoryConversationItem historyConversationItem = HistoryConversationItem.saveConversationFromTsa(
                requestMessageModel.getId(), requestMessageModel.getPayload().getContent(),
                requestMessageModel.getNick(), requestMessageModel.getPayload().getType(),
                requestMessageModel.getAgentUsername());
        String messageType = requestMessageModel.getPayload().getType();
        // The rating prompt sets the state to normal when it is sent, so that state is kept.
        String state = MessageTypeUtils.TYPE_TEXT.equals(messageType) && requestMessageModel.getPayload().getContent()
                .toUpperCase().contains("POR FAVOR CALIFICA ESTA CONVERSACI") ? StatusUtil.ST_NORMAL : StatusUtil.ST_THINKAGENT;
        // Only text payloads are checked for redirect events; media payloads always go to
        // WhatsApp.
        if (messageType != null && messageType.equalsIgnoreCase(MessageTypeUtils.TYPE_TEXT)) {
            boolean isRedirectEvent = redirectConversationsService
                    .isEventRedirect(requestMessageModel.getPayload().getContent());
            if (isRedirectEvent) {
                // A redirect returns at once, so this path sends nothing to WhatsApp, does not set
                // ST_THINKAGENT and does not save the history item built above.
                return validateAndRedirectConversationToHiper(requestMessageModel);
            }
        }

        // If processMessageToTsa completes empty, as it does for a rating prompt on a conversation
        // already in ST_ASESOR, this flatMap never runs and the caller receives an empty Mono with
        // no state change and no history saved.
        return processMessageToTsa(requestMessageModel)
                .flatMap(response -> {
                    log.info("response webhook {}", response);
                    // The body is the id returned by the WhatsApp send, or a random UUID for a
                    // deleted-message notice, and becomes the stored meta id that later reply
                    // lookups use.
                    historyConversationItem.setMessageMetaId(response.getBody());
                    // Order matters: state goes to ST_THINKAGENT (ST_NORMAL after the rating prompt)
                    // first, then the history item is saved. The caller gets the send response, not
                    // the "Message sent" entity.
                    return Mono.just(ResponseEntity.ok("Message sent to ThinkAgent"))
                            .then(stateConversationService.updateStateByConversationId(requestMessageModel.getId(),
                                    state))
                            .then(historyConversationItemService
                                    .save(historyConversationItem))
                            .thenReturn(response);
                });
    }

    /**
     * Picks the WhatsApp send method from the payload type string; the four media types wrap the
     * payload content in a FileMessageRequestFromHiper with an empty third argument, and any other
     * type is sent as text.
     */
    private Mono<ResponseEntity<String>> processMessageToTsa(RequestMessageModel requestMessageModel) {
        switch (requestMessageModel.getPayload().getType()) {
            case "text":
                TextMessageRequest textMessage = new TextMessageRequest(requestMessageModel.getId(),
                        requestMessageModel.getPayload().getContent());
                // The match is a case-insensitive substring test, so "por favor califica esta
                // conversación" in any casing takes this branch.
                if (textMessage.getMessage().toUpperCase().contains("POR FAVOR CALIFICA ESTA CONVERSACI")) {
                    return stateConversationService
                            .getStatusCoonversation(requestMessageModel.getId())
                            .flatMap(state -> {
                                log.info("Estado de la conversacion a cerrar: {}", state);
                                // A conversation that has moved to an advisor drops the rating
                                // prompt, and the empty result also skips the caller's state
                                // update and history save.
                                if (state.equalsIgnoreCase(StatusUtil.ST_ASESOR)) {
                                    log.info("MENSAJE IGNORADO POR CAMBIO DE ASESOR");
                                    return Mono.empty();
                                }
                                return whatsAppService.sendTextMessage(textMessage)
                                        .flatMap(messageMetaId -> {
                                            log.info("Meta message id: {}", messageMetaId);
                                            // aqui se cambia el estado
                                            return stateConversationService
                                                    .updateStateByConversationId(
                                                            textMessage.getPhoneNumber(),
                                                            StatusUtil.ST_NORMAL)
                                                    .thenReturn(messageMetaId);
                                        });
                            });
                }else if (textMessage.getMessage().toUpperCase().contains("ESTE MENSAJE SE HA ELIMINADO")) {
                    log.info("Mensaje de eliminación ignorado");
                    // Returning a random UUID as the body lets the caller still run its state
                    // update and history save, and that UUID is stored as the item's meta id.
                    return Mono.just(ResponseEntity.ok(UUID.randomUUID().toString()));
                }

                return whatsAppService.sendTextMessage(textMessage);
            case "image":
                FileMessageRequestFromHiper imageFileRequest = new FileMessageRequestFromHiper(
                        requestMessageModel.getId(), requestMessageModel.getPayload().getContent(), "");
                return whatsAppService.sendImageMessage(imageFileRequest);

            case "video":
                FileMessageRequestFromHiper videoFileRequest = new FileMessageRequestFromHiper(
                        requestMessageModel.getId(), requestMessageModel.getPayload().getContent(), "");
                return whatsAppService.sendVideoMessage(videoFileRequest);

            case "document":
                FileMessageRequestFromHiper documentFileRequest = new FileMessageRequestFromHiper(
                        requestMessageModel.getId(), requestMessageModel.getPayload().getContent(), "");
                return whatsAppService.sendDocumentMessage(documentFileRequest);

            case "audio":
                FileMessageRequestFromHiper audioFileRequest = new FileMessageRequestFromHiper(
                        requestMessageModel.getId(), requestMessageModel.getPayload().getContent(), "");
                return whatsAppService.sendAudioMessage(audioFileRequest);
            // Any type not listed above, including a file type, is sent as plain text carrying the
            // raw content.
            default:
                TextMessageRequest unknowTextMessage = new TextMessageRequest(requestMessageModel.getId(),
                        requestMessageModel.getPayload().getContent());
                return whatsAppService.sendTextMessage(unknowTextMessage);
        }
    }

    /**
     * Hands a TSA conversation to Hiper: the callback id is read from the event text, the
     * conversation history is loaded and sent with it, the state becomes ST_ASESOR and the TSA
     * conversation is closed.
     */
    private Mono<ResponseEntity<String>> validateAndRedirectConversationToHiper(
            RequestMessageModel requestMessageModel) {
        String callbackId = redirectConversationsService
                .getChannelFromChangeEvent(requestMessageModel.getPayload().getContent());
        log.info("Redirecting conversation from TSA to Hiper {}", callbackId);
        String event = requestMessageModel.getPayload().getContent();

        // If the history lookup completes empty, the whole chain is empty: nothing reaches Hiper
        // and TSA is not closed.
        return historyConversationItemReactive
                .getConversationHistoryEstructure(event, requestMessageModel.getId())
                .flatMap(messagesHistory -> {
                    LhiaFlowRequest model = new LhiaFlowRequest(
                            requestMessageModel.getId(),
                            requestMessageModel.getNick(),
                            callbackId,
                            MessageTypeUtils.TYPE_TEXT,
                            messagesHistory);
                    return apiLhiaFLowService
                            .sendMesssageToAsesor(model)
                            .defaultIfEmpty("MENSAJE ENTREGADO A HIPER")
                            .flatMap(response -> {
                                log.info("response webhook {}", response);
                                // This update is subscribed separately, so the response does not
                                // wait for it and its errors do not reach the caller.
                                stateConversationService.validateAndUpdateChat(
                                        model.getConversationChatId(),
                                        StatusUtil.ST_ASESOR,
                                        callbackId).subscribe();
                                // The returned entity depends only on this close call completing
                                // with a value; the TSA response body is only logged.
                                return tsaApiService.closeConvesation(model.getConversationChatId()).flatMap(responseApiTsa -> {
                                    log.info("API TSA RESPONSE {}", responseApiTsa);
                                    return Mono.just(ResponseEntity.ok("Message sent to Hiper"));
                                });
                            });
                });
    }

    /**
     * Converts extracted WhatsApp data into a TSA request, resolves the callback channel, sends it
     * and records the message, answering "Message sent to ThinkAgent" once the history save
     * completes.
     */
    @Override
    public Mono<ResponseEntity<String>> sendMessageToTSA(ExtractData dataMessageMeta, @Nullable String agentUsername) {
        log.info("Data message meta: {}", dataMessageMeta);
        // Used only when the conversation has no stored callback; if the property is unset this is
        // null.
        String defaultCallback = env.getProperty("tsa.canal.callback.default");

        RequestMessageModel requestMessageModel = new RequestMessageModel();
        RequestMessageModel.Payload payload = new RequestMessageModel.Payload();

        // Location messages become text built from a template, for example "{lat}" and "{lon}"
        // replaced by the latitude and longitude strings as received.
        if (dataMessageMeta.getType().equalsIgnoreCase(MessageTypeUtils.TYPE_LOCATION)) {
            payload.setType(MessageTypeUtils.TYPE_TEXT);
            payload.setContent(TemplateTsaMessages.TEMPLATE_MD_LOCATION
                    .replace("{lat}", dataMessageMeta.getLatitude())
                    .replace("{lon}", dataMessageMeta.getLongitude()));
        } else if (dataMessageMeta.getType().equals(MessageTypeUtils.TYPE_TEXT)) {
            payload.setType(dataMessageMeta.getType());
            payload.setContent(dataMessageMeta.getMessage());
        } else if (dataMessageMeta.getFile() != null) {
            payload.setType(MessageTypeUtils.TYPE_FILE);
            payload.setContent(dataMessageMeta.getFile());
        } else {
            // Unsupported messages still get a 200 reply so the sender does not retry, but nothing
            // is sent to TSA or saved.
            log.warn("TIPO DE DATO NO IDENTIFICADO O SOPORTADO, PROCEDE A IGNORAR");
            return Mono.just(ResponseEntity.ok("mensaje aceptado"));
        }
        requestMessageModel.setType("message");
        requestMessageModel.setId(dataMessageMeta.getIdConversation());
        requestMessageModel.setPayload(payload);
        requestMessageModel.setChannel("whatsapp");
        requestMessageModel.setNick(dataMessageMeta.getNick());
        requestMessageModel.setAgentUsername(agentUsername);

        // For replies, the replied message must be found by its meta id; an empty lookup ends the
        // chain with no send to TSA and no save.
        if (dataMessageMeta.getReplyMessageId() != null) {
            return historyConversationItemService.getMessageByMetaId(dataMessageMeta.getReplyMessageId())
                    .flatMap(message -> {
                        log.info("The message replied is: {}", message);
                        requestMessageModel.getPayload().setRepliedMessage(message);
                        return conversationDAO.getCallbackByConversationId(dataMessageMeta.getIdConversation())
                                .defaultIfEmpty(defaultCallback)
                                .flatMap(callbackId -> sendMessageToTSA(requestMessageModel, callbackId)
                                        .flatMap(response -> saveSentMessageToTSAFromWebhook(dataMessageMeta,
                                                response.getBody())
                                                .thenReturn(ResponseEntity.ok("Message sent to ThinkAgent"))));
                    });
        } else {
            // Same send-and-save chain as the reply branch, without attaching a replied message.
            return conversationDAO.getCallbackByConversationId(dataMessageMeta.getIdConversation())
                    .defaultIfEmpty(defaultCallback)
                    .flatMap(callbackId -> sendMessageToTSA(requestMessageModel, callbackId)
                            .flatMap(response -> saveSentMessageToTSAFromWebhook(dataMessageMeta, response.getBody())
                                    .thenReturn(ResponseEntity.ok("Message sent to ThinkAgent"))));
        }
    }

    /**
     * Chooses what to store for a message sent to TSA from the event in TSA's reply; a null reply
     * or event type falls through to saving the original text.
     */
    private Mono<Void> saveSentMessageToTSAFromWebhook(ExtractData dataMessage,
            ResponseMessageEvent responseTsaEvent) {
        Boolean isOpenConversation = false;
        if (responseTsaEvent != null && responseTsaEvent.getEventType() != null) {
            String eventType = responseTsaEvent.getEventType();
            // The event type is matched case-insensitively; only new_conversation_opened marks the
            // saved item as opening a conversation.
            if (eventType.equalsIgnoreCase("new_conversation_opened")) {
                isOpenConversation = true;
            }
            // For a non-text message delivered into an existing conversation, the first TSA
            // attachment replaces content and type, so the stored item uses TSA's data URL and
            // file type. For example, an image answered with message_new_delivered and one
            // attachment is saved with that attachment's dataUrl; the same image answered with
            // new_conversation_opened is saved as text with getMessage() as content.
            if (eventType.equalsIgnoreCase("message_new_delivered")
                    && !dataMessage.getType().equals(MessageTypeUtils.TYPE_TEXT)) {
                CallbackTsaMessage callbackTsaMessage = responseTsaEvent.getCallbackTsaMessage();
                log.error("EL OBJETO ES DE TIPO {}", callbackTsaMessage);
                if (callbackTsaMessage != null) {
                    List<Attachment> attachments = callbackTsaMessage.getAttachments();
                    if (attachments != null && !attachments.isEmpty()) {
                        Attachment attachment = attachments.get(0);
                        return saveSentMessageToTSA(
                                dataMessage.getIdConversation(),
                                dataMessage.getCanal(),
                                attachment.getDataUrl(),
                                dataMessage.getMessageId(),
                                dataMessage.getNick(),
                                attachment.getFileType(), isOpenConversation);
                    }
                }
            }
        }
        // Fallback for text messages, for other event types, and for file messages without
        // attachments; the type is always TYPE_TEXT here.
        return saveSentMessageToTSA(
                dataMessage.getIdConversation(),
                dataMessage.getCanal(),
                dataMessage.getMessage(),
                dataMessage.getMessageId(),
                dataMessage.getNick(),
                MessageTypeUtils.TYPE_TEXT,
                isOpenConversation);
    }

    /**
     * Shared by the webhook path and the Hiper migration path; the item factory decides the stored
     * fields, and the returned Mono completes when the save does.
     */
    public Mono<Void> saveSentMessageToTSA(String idConversation, String canal, String content, String messageId,
            String nick, String messageType, Boolean isOpenConversation) {
        HistoryConversationItem historyConversationItem = HistoryConversationItem.saveNewMessageToTsa(idConversation,
                content, messageId, nick, messageType, isOpenConversation);
        log.info("data a: {}", historyConversationItem);

        return historyConversationItemService.save(historyConversationItem);
    }

    /**
     * Moves a Hiper conversation into TSA by sending a migration event with the conversation's
     * nick, then stores the Hiper text as a text history item.
     */
    @Override
    public Mono<ResponseEntity<String>> sendConversationToTSAFromHiper(MarcimexCallbackResponse marciCallback,
            String callbackId) {
        log.info("This conversation is redirecting to TSA with model: {} to team {}", marciCallback, callbackId);
        // If no nick is found for the platform id, the Mono is empty: no event is sent to TSA and
        // nothing is saved.
        return historyConversationService.getNickByIdPlatform(marciCallback.getConversationId()).flatMap(nick -> {
            RequestMessageModel requestMessageModel = RequestMessageModel.createEventMigrationConversationToTSA(
                    marciCallback.getConversationId(), MessageTypeUtils.TYPE_MESSAGE, nick, marciCallback.getType(),
                    marciCallback.getPayload().getText());
            return sendMessageToTSA(requestMessageModel, callbackId)
                    .flatMap(response -> {
                        log.info("response webhook hiper {}", response);
                        // The history item gets a fresh random UUID as its message id, channel
                        // "whatsapp" and isOpenConversation false, whatever TSA replied.
                        return saveSentMessageToTSA(marciCallback.getConversationId(), "whatsapp",
                                marciCallback.getPayload().getText(), UUID.randomUUID().toString(), nick,
                                MessageTypeUtils.TYPE_TEXT, false)
                                .thenReturn(ResponseEntity.ok("Message sent to ThinkAgent"));
                    });
        });

    }

    /**
     * Wraps TSA's reply event in a 200 entity so callers can read it through getBody(); an empty
     * TSA reply leaves the result empty, and callers then skip their saves.
     */
    private Mono<ResponseEntity<ResponseMessageEvent>> sendMessageToTSA(RequestMessageModel requestMessageModel,
            String callbackId) {
        return tsaApiService.sendMesssageToAsesor(requestMessageModel, callbackId)
                .flatMap(response -> {
                    log.info("response webhook {}", response);
                    return Mono.just(ResponseEntity.ok(response));
                });
    }

    @Override
    public Mono<ResponseEntity<String>> redirectLhiaConversationToTSA(RequestMessageModel requestMessageModel) {
        String status = StatusUtil.ST_THINKAGENT;
        // The ventas callback is both the TSA channel used for the send and the callback stored
        // with the new state below.
        String callbackId = env.getProperty("tsa.canal.callback.ventas");
        // The channel is overwritten on the incoming model before sending, whatever value the
        // caller set.
        requestMessageModel.setChannel("whatsapp");
        return sendMessageToTSA(requestMessageModel, callbackId)
                .flatMap(response -> {
                    log.info("response webhook {}", response);
                    // The state is set, with the ventas callback so later messages reach the same
                    // TSA channel, before the start-conversation events run, and the "Message
                    // sent" entity is emitted only after both complete.
                    return stateConversationService
                            .validateAndUpdateChat(
                                    requestMessageModel.getId(),
                                    status,
                                    callbackId)
                            .then(startConversationEvents.startConversation(
                                    requestMessageModel.getId(),
                                    requestMessageModel.getNick()))
                            .then(Mono.just(ResponseEntity.ok("Message sent to ThinkAgent")));
                });
    }

    /**
     * Used when a Hiper change event moves the conversation to TSA: the callback id is taken from
     * the event text, the conversation is sent, and the state becomes ST_THINKAGENT with that
     * callback.
     */
    @Override
    public Mono<Void> redirectConversationToTSA(String event, MarcimexCallbackResponse marcimexCallbackResponse) {
        log.info("Redirecting conversation from Hiper to TSA");
        String callbackId = redirectConversationsService.getChannelFromChangeEvent(event);
        log.info("Redirecting conversation from Hiper to TSA with callbackId {}", callbackId);
        // then() runs the state update after the send completes, even if the send emitted nothing,
        // for example when no nick was found; an error in the send skips it.
        return sendConversationToTSAFromHiper(marcimexCallbackResponse, callbackId)
                .then(stateConversationService.validateAndUpdateChat(
                        marcimexCallbackResponse.getConversationId(),
                        StatusUtil.ST_THINKAGENT,
                        callbackId));
    }

    /**
     * Single constructor, so Spring injects every collaborator through it; all fields are final
     * and set only here.
     */
    public ThinkAgentServiceImpl(final TsaApiService tsaApiService,
                                 final StateConversationService stateConversationService,
                                 final ApiWhatsAppService whatsAppService,
                                 final HistoryConversationItemService historyConversationItemService,
                                 final HistoryConversationService historyConversationService,
                                 final RedirectConversationService redirectConversationsService,
                                 final ApiLhiaFLowService apiLhiaFLowService,
                                 final ConversationDAO conversationDAO,
                                 final HistoryConversationItemReactive historyConversationItemReactive,
                                 final StartConversationEvents startConversationEvents,
                                 final Environment env) {
        this.tsaApiService = tsaApiService;
        this.stateConversationService = stateConversationService;
        this.whatsAppService = whatsAppService;
        this.historyConversationItemService = historyConversationItemService;
        this.historyConversationService = historyConversationService;
        this.redirectConversationsService = redirectConversationsService;
        this.apiLhiaFLowService = apiLhiaFLowService;
        this.conversationDAO = conversationDAO;
        this.historyConversationItemReactive = historyConversationItemReactive;
        this.startConversationEvents = startConversationEvents;
        this.env = env;
    }
}
