/*
 * Takes an untyped callback object from the lhiaflow side, converts it to MarcimexCallbackResponse
 * and routes it by channel and then by message type. Web-channel messages are saved to history and
 * passed to the web bot. WhatsApp text goes one of three ways: a redirect event hands markdown
 * history to the think agent and closes the Hiper room, a closed-chat notice is routed by
 * conversation state, and any other text is sent normally. Images, videos and files are sent as
 * media. The send helpers turn any failure into a 500 ResponseEntity, so the steps chained after a
 * failed send still run.
 */
package com.lanvedor.tws2.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvedor.tws2.Documents.HistoryConversationItem;
import com.lanvedor.tws2.Repository.HistoryConversationItemReactive;
import com.lanvedor.tws2.client.hiper.service.HiperApiService;
import com.lanvedor.tws2.client.lhiaflow.MarcimexCallbackResponse;
import com.lanvedor.tws2.client.whatsapp.service.ApiWhatsAppService;
import com.lanvedor.tws2.data.FileMessageRequestFromHiper;
import com.lanvedor.tws2.data.TextMessageRequest;
import com.lanvedor.tws2.service.HiperService;
import com.lanvedor.tws2.service.HistoryConversationItemService;
import com.lanvedor.tws2.service.RedirectConversationService;
import com.lanvedor.tws2.service.StateConversationService;
import com.lanvedor.tws2.service.ThinkAgentService;
import com.lanvedor.tws2.utils.MessageTypeUtils;
import com.lanvedor.tws2.utils.StatusUtil;
import com.lanvedor.tws2.web.service.WebChannelService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class HiperServiceImpl implements HiperService {


    private final ThinkAgentService thinkAgentService;
    private static final Logger log = LoggerFactory.getLogger(HiperServiceImpl.class);
    private final StateConversationService stateConversationService;
    private final Environment env;
    private final ApiWhatsAppService whatsAppService;
    private final ObjectMapper mapper;
    private final HistoryConversationItemService historyConversationItemService;
    private final WebChannelService webChannelService;
    private final RedirectConversationService redirectConversationsService;
    private final HistoryConversationItemReactive historyConversationItemReactive;
    private final HiperApiService hiperApiService;

    @Override
    public Mono<Void> receiveTemplateMessageFromHiper(Object request) {
        log.info("Sending message from lhiaflow {}", request);
        // Read on every call but used only by the closed-chat branch. Environment.getProperty
        // returns null when the property is not set.
        String defaultCallback = env.getProperty("lhiaflow.callback.atencion");
        // Jackson maps the raw request here, and a shape it cannot convert throws
        // IllegalArgumentException right away instead of producing an error Mono.
        MarcimexCallbackResponse obj = mapper.convertValue(request, MarcimexCallbackResponse.class);
        String channel = "whatsapp";
        // The history item is built before routing so every branch saves the same record. Text
        // messages store the payload text and every other type stores the payload URL.
        HistoryConversationItem conversationDetailHistoryItem = HistoryConversationItem.saveConversationFromHyper(
                obj.getConversationId(),
                obj.getType().equals(MessageTypeUtils.TYPE_TEXT) ? obj.getPayload().getText() : obj.getPayload().getUrl(),
                obj.getType()
        );

        // The check is case-insensitive and null-safe, so a missing channel falls through to the
        // WhatsApp handling.
        if (obj.getChannel() != null && obj.getChannel().equalsIgnoreCase("WEB")) {
            // The web-bot Mono is created now but is only subscribed after the history save
            // completes.
            return historyConversationItemService.save(conversationDetailHistoryItem)
                    .then(webChannelService.sendMessageToBotpressWeb(obj)).then();
        }

        // Types are matched exactly and case-sensitively. A type other than text, image, video or
        // file reaches the final else and completes empty, with nothing saved or sent.
        if (obj.getType().equals("text")) {
            boolean isRedirectEvent = redirectConversationsService.isEventRedirect(obj.getPayload().getText());

            if (isRedirectEvent) {
                return migrateConversationToTSA(obj);

            } else {
                TextMessageRequest model = new TextMessageRequest();
                model.setChannel(channel);
                model.setMessage(obj.getPayload().getText());
                model.setPhoneNumber(obj.getConversationId());

                // The notice is found anywhere in the text regardless of case, because the message
                // is upper-cased first: "...el chat fue cerrado." contains "EL CHAT FUE CERRADO".
                if (model.getMessage().toUpperCase().contains("EL CHAT FUE CERRADO")) {
                    return redirectConversationToTsa(obj, conversationDetailHistoryItem, model, defaultCallback);

                } else {
                    // The order for text is send, then save, then validate the advisor state.
                    // sendTextMessage never emits an error, so the later steps run even after a
                    // failed send, and doOnError only sees errors that escape those later steps.
                    return sendTextMessage(model)
                            .then(historyConversationItemService.save(conversationDetailHistoryItem))
                            .then(stateConversationService.validateStateAsesor(obj.getConversationId()))
                            .doOnError(error -> log.error("ERROR AL ENVIAR MENSAJES: ", error)).then();
                }
            }

        } else if (obj.getType().equals("image")) {
            FileMessageRequestFromHiper model = new FileMessageRequestFromHiper();
            model.setCaption("imagen");
            model.setFileUrl(obj.getPayload().getUrl());
            model.setPhoneNumber(obj.getConversationId());

            // Media use a different order from text: the state check runs before the history save.
            return sendImageMessageReactive(model)
                    .then(stateConversationService.validateStateAsesor(obj.getConversationId()))
                    .then(historyConversationItemService.save(conversationDetailHistoryItem))
                    .then();

        } else if (obj.getType().equals("video")) {
            FileMessageRequestFromHiper model = new FileMessageRequestFromHiper();
            model.setCaption("video");
            model.setFileUrl(obj.getPayload().getUrl());
            model.setPhoneNumber(obj.getConversationId());

            return sendVideoMessageReactive(model)
                    .then(stateConversationService.validateStateAsesor(obj.getConversationId()))
                    .then(historyConversationItemService.save(conversationDetailHistoryItem))
                    .doOnError(error -> log.error("ERROR AL ENVIAR VIDEOS: ", error))
                    .then();

        } else if (obj.getType().equals("file")) {
            FileMessageRequestFromHiper model = new FileMessageRequestFromHiper();
            model.setCaption("document");
            model.setFileUrl(obj.getPayload().getUrl());
            model.setPhoneNumber(obj.getConversationId());

            return sendDocumentMessageReactive(model)
                    .then(stateConversationService.validateStateAsesor(obj.getConversationId()))
                    .then(historyConversationItemService.save(conversationDetailHistoryItem))
                    .doOnError(error -> log.error("ERROR AL ENVIAR VIDEOS: ", error))
                    .then();

        } else {
            return Mono.empty();
        }
    }

    /**
     * Renders the conversation history as markdown from the event text and conversation id, and
     * forwards it to the think agent in place of the payload text. If the history lookup completes
     * empty, flatMap never runs, so neither the redirect nor the room close happens.
     */
    private Mono<Void> migrateConversationToTSA(MarcimexCallbackResponse obj) {
        log.info("REDIRECCIONANDO A TWS");

        return historyConversationItemReactive
                .getConversationHistoryOnMarkDownEstructure(
                        obj.getPayload().getText(),
                        obj.getConversationId())
                .flatMap(historyConversation -> {
                    String event = obj.getPayload().getText();
                    // This overwrites the payload in place, which is why the original event text
                    // is copied into event on the line above.
                    obj.getPayload().setText(historyConversation);
                    // The Hiper room is closed only after the redirect completes. A redirect error
                    // skips the close.
                    return thinkAgentService.redirectConversationToTSA(event, obj)
                            .then(hiperApiService.closeConversationOnHiperPbx(obj.getRoomId())).then();
                });
    }

    /**
     * The state service receives the conversation id, ST_NORMAL and the default callback, and
     * emits the current state. When that state is ST_THINKAGENT the closed-chat notice is only
     * recorded and not sent to the user. An empty state Mono means nothing is sent or saved.
     */
    private Mono<Void> redirectConversationToTsa(MarcimexCallbackResponse obj, HistoryConversationItem userHistoryConversation, TextMessageRequest model, String defaultCallback) {
        return stateConversationService.validateIfConversationWasRedirectedAndEventIdCloseFromHiper(
                        obj.getConversationId(),
                        StatusUtil.ST_NORMAL,
                        defaultCallback
                )
                .flatMap(actualStateConversation -> {
                    if (actualStateConversation.equals(StatusUtil.ST_THINKAGENT)) {
                        return historyConversationItemService.save(userHistoryConversation);
                    } else {
                        return sendTextMessage(model)
                                .then(historyConversationItemService.save(userHistoryConversation));
                    }
                })
                .doOnError(error -> log.error("ERROR AL ENVIAR MENSAJES: ", error))
                .then();
    }

    @Override
    public Mono<ResponseEntity<String>> sendTextMessage(TextMessageRequest req) {
        log.info("Req on controller {}", req.getPhoneNumber());

        // The WhatsApp send waits for the state service to emit. If that service completes empty,
        // flatMap skips the send and the method returns an empty Mono instead of a ResponseEntity.
        return stateConversationService.validateAndUpdateChatFromApi(req)
                .doOnNext(estado -> log.warn("Estado de la conversación: {}", estado))
                .flatMap(estado -> whatsAppService.sendTextMessage(req))
                .map(response -> ResponseEntity.ok("Text message sent successfully!"))
                .onErrorResume(e -> {
                    log.error("Failed to send template message ", e);
                    return Mono.just(ResponseEntity
                            .status(HttpStatus.INTERNAL_SERVER_ERROR)
                            .body("Failed to send text message"));
                });
    }

    @Override
    public Mono<ResponseEntity<String>> sendDocumentMessageReactive(FileMessageRequestFromHiper documentMessageRequest) {
        // The media senders skip the conversation-state check that text sends go through, and
        // report failures only on standard output.
        return whatsAppService.sendDocumentMessage(documentMessageRequest)
                .map(response -> ResponseEntity.ok("Document message sent successfully!"))
                .onErrorResume(e -> {
                    System.out.println("Failed to send image message: " + e.getMessage());
                    return Mono.just(ResponseEntity
                            .status(HttpStatus.INTERNAL_SERVER_ERROR)
                            .body("Failed to send image message"));
                });
    }

    @Override
    public Mono<ResponseEntity<String>> sendVideoMessageReactive(FileMessageRequestFromHiper videoMessageRequest) {
        return whatsAppService.sendVideoMessage(videoMessageRequest)
                .map(response -> ResponseEntity.ok("Video message sent successfully!"))
                .onErrorResume(e -> {
                    System.out.println("Failed to send image message: " + e.getMessage());
                    return Mono.just(ResponseEntity
                            .status(HttpStatus.INTERNAL_SERVER_ERROR)
                            .body("Failed to send image message"));
                });
    }

    @Override
    public Mono<ResponseEntity<String>> sendImageMessageReactive(FileMessageRequestFromHiper imageMessageRequest) {
        return whatsAppService.sendImageMessage(imageMessageRequest)
                .map(response -> ResponseEntity.ok("Image message sent successfully!"))
                .onErrorResume(e -> {
                    System.out.println("Failed to send image message: " + e.getMessage());
                    return Mono.just(ResponseEntity
                            .status(HttpStatus.INTERNAL_SERVER_ERROR)
                            .body("Failed to send image message"));
                });
    }

    /**
     * This is the only constructor, so Spring injects all ten collaborators through it.
     */
    public HiperServiceImpl(final ThinkAgentService thinkAgentService,
                            final StateConversationService stateConversationService,
                            final Environment env,
                            final ApiWhatsAppService whatsAppService,
                            final ObjectMapper mapper,
                            final HistoryConversationItemService historyConversationItemService,
                            final WebChannelService webChannelService,
                            final RedirectConversationService redirectConversationsService,
                            final HistoryConversationItemReactive historyConversationItemReactive,
                            final HiperApiService hiperApiService) {
        this.thinkAgentService = thinkAgentService;
        this.stateConversationService = stateConversationService;
        this.env = env;
        this.whatsAppService = whatsAppService;
        this.mapper = mapper;
        this.historyConversationItemService = historyConversationItemService;
        this.webChannelService = webChannelService;
        this.redirectConversationsService = redirectConversationsService;
        this.historyConversationItemReactive = historyConversationItemReactive;
        this.hiperApiService = hiperApiService;
    }
}
