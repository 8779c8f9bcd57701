/*
 * Forwards a customer's chat input to the LHIA API and relays its answer back over WhatsApp.
 * sendMessageLhiaSwitch builds one request and picks a route: a free question goes through
 * sendMessageToLHIA, which also saves both turns to conversation history, while a button activity
 * goes through sendMessageToLHIAEvents. Each route first fetches a token and uses its access token
 * for the call. On most reply paths it then signs out with the refresh token once the WhatsApp
 * messages are sent. Failures after the token is obtained trigger a sign-out, are logged and
 * surface as a RuntimeException from handleError.
 */
package com.lanvedor.tws2.service.impl;

import com.lanvedor.tws2.Documents.HistoryConversationItem;
import com.lanvedor.tws2.client.lhia.service.ApiLhiaService;
import com.lanvedor.tws2.client.whatsapp.service.ApiWhatsAppService;
import com.lanvedor.tws2.data.ButtonReply;
import com.lanvedor.tws2.data.ExtractData;
import com.lanvedor.tws2.data.RequestQuestionLhia;
import com.lanvedor.tws2.data.ResponseLhia;
import com.lanvedor.tws2.data.ResponseLhiaEvent;
import com.lanvedor.tws2.data.TextMessageRequest;
import com.lanvedor.tws2.data.tsa.RequestMessageModel;
import com.lanvedor.tws2.service.ButtonBuilderMetaService;
import com.lanvedor.tws2.service.HistoryConversationItemService;
import com.lanvedor.tws2.service.LhiaProcessService;
import com.lanvedor.tws2.service.ThinkAgentService;
import com.lanvedor.tws2.utils.BuildButtonUtils;
import com.lanvedor.tws2.utils.EventLhiaEnum;
import com.lanvedor.tws2.utils.MessageTypeUtils;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class LhiaProcessServiceImpl implements LhiaProcessService{
    private static final Logger log= LoggerFactory.getLogger(LhiaProcessServiceImpl.class);

    private final ApiLhiaService apiLhiaService;
    private final ApiWhatsAppService whatsAppService;
    private final ButtonBuilderMetaService builderMetaService;
    private final HistoryConversationItemService historyConversationItemService;
    private final ThinkAgentService thinkAgentService;
    /**
     * Source of the lhia.api.role and lhia.api.user properties, which are read again each time a
     * request is built.
     */
    private final Environment env;



    /**
     * Turns the extracted chat data into an LHIA request. The activity field decides the route in
     * sendMessageLhiaSwitch: it is null for a ME_INTERESA button or for input without a button id,
     * and holds the button id otherwise. A missing role or user property leaves that field null.
     */
    private RequestQuestionLhia buildRequestQuestionLhia(ExtractData data) {
        String descripcion = env.getProperty("lhia.api.role");
        String usuario = env.getProperty("lhia.api.user");
        RequestQuestionLhia requestToLhia = new RequestQuestionLhia();

        // A null title becomes empty so the equals checks below never run on null.
        String btnTitle = data.getButtonTitle() == null ? "" : data.getButtonTitle();
        String buttonId = EventLhiaEnum.ME_INTERESA.getTitle().equals(btnTitle) ? null : data.getButtonId();
        // For ME_INTERESA the button id itself is sent as the question. For example, title
        // ME_INTERESA with id X gives question X and activity null. Any other title sends the
        // typed message and keeps the id as the activity.
        String messageToLhia = btnTitle.equals(EventLhiaEnum.ME_INTERESA.getTitle())
                ? data.getButtonId()
                : data.getMessage();

        requestToLhia.setQuestion(messageToLhia);
        requestToLhia.setDescripcion(descripcion);
        requestToLhia.setUsuario(usuario);
        requestToLhia.setIdPlatform(data.getIdConversation());
        requestToLhia.setPlatform(data.getCanal());
        requestToLhia.setActivity(buttonId);

        return requestToLhia;
    }

    @Override
    public Mono<Void> sendMessageLhiaSwitch(ExtractData data){
        RequestQuestionLhia requestToLhia = buildRequestQuestionLhia(data);
        log.info("request lhia event {}",requestToLhia);
        // A null activity means a free question, and the event route is used only when a button id
        // is present. Both results are reduced to completion with then(), so callers get no reply
        // value.
        if (requestToLhia.getActivity()==null) return sendMessageToLHIA(requestToLhia,data).then();
        return sendMessageToLHIAEvents(requestToLhia).then();
    }

    /**
     * Sends a button activity to the LHIA event endpoint and turns its payload into WhatsApp
     * messages: plain text, a CTA URL message, a list built from the returned events, or an
     * add-to-cart button. It emits the LHIA event response once sign-out completes.
     */
    private Mono<ResponseLhiaEvent> sendMessageToLHIAEvents(RequestQuestionLhia requestToLhia) {
    log.info("LOADING EVENT TO LHIA WITH INFO: {}", requestToLhia);

    // The error handler below is attached inside the token callback, so a failure of getToken
    // itself propagates without a sign-out or handleError wrapping.
    return apiLhiaService.getToken()
            .flatMap(tokenModel -> apiLhiaService.sendEventToLhia(requestToLhia,tokenModel.getAccessToken())
                    .flatMap(responseLhia -> {
                        // Only a successful reply with a payload gets the rich handling. Anything
                        // else falls through to the plain text reply after this block.
                        if(responseLhia.getSuccess() && responseLhia.getPayload() != null){
                            String lhiaEventMessage = responseLhia.getPayload().getMessage();

                            // Built only when the payload carries a CTA URL, from the same message
                            // text. It is sent only on the event-list route below, in place of the
                            // plain text message.
                            Map<String, Object> ctaUrlMessage = null;
                            if(responseLhia.getPayload().getCtaUrl() != null){
                                ctaUrlMessage = BuildButtonUtils.createCtaUrlMessage(requestToLhia.getIdPlatform(),
                                        lhiaEventMessage,
                                        responseLhia.getPayload().getCtaUrl().getDisplayText(),
                                        responseLhia.getPayload().getCtaUrl().getUrl());
                            }

                            TextMessageRequest templateInitMessage = new TextMessageRequest();
                            templateInitMessage.setPhoneNumber(requestToLhia.getIdPlatform());
                            templateInitMessage.setMessage(lhiaEventMessage);

                            // Without events, or when no route below returns, the plain text
                            // message is the only thing sent.
                            if(responseLhia.getPayload().getHasEvent()){

                                List<String> events = responseLhia.getPayload().getEvents();
                                String eventTitle = responseLhia.getPayload().getTitleEvent();

                                // ADD_CART takes priority over every other event in the list and
                                // skips the event list builder.
                                if(events.contains("ADD_CART")){

                                    String activity = requestToLhia.getActivity();
                                    // Recovers the product code from the activity. For example,
                                    // DETAIL_123 gives 123, while any other activity gives an
                                    // empty code, which still replaces the {CODE} placeholder.
                                    String productCode = activity != null && activity.startsWith("DETAIL_")
                                            ? activity.substring("DETAIL_".length()) : "";

                                    String addCartButtonId = EventLhiaEnum.ADD_CART_CODE.getKey().replace("{CODE}", productCode);
                                    List<ButtonReply> listButtons = BuildButtonUtils.generateOneButton(addCartButtonId, EventLhiaEnum.ADD_CART_CODE.getTitle());

                                    Map<String, Object> addCartMap = BuildButtonUtils.createInteractiveMessage(
                                            requestToLhia.getIdPlatform(),
                                            EventLhiaEnum.ADD_CART_CODE.getDescription(),
                                            listButtons
                                    );

                                    // Because the button is chained with flatMap, it goes out only
                                    // after the text send emits a value. Sign-out, passed to
                                    // then(), is subscribed after the chain completes, even if it
                                    // completed empty.
                                    return whatsAppService.sendTextMessage(templateInitMessage)
                                            .flatMap(ignore -> whatsAppService.sendTextMessageWithButton(addCartMap))
                                            .then(apiLhiaService.getSignOut(tokenModel.getRefreshToken()).thenReturn(responseLhia));
                                }

                                Map<String, Object> jsonMap = builderMetaService.generateListButtonFromEvent(
                                        events,
                                        requestToLhia.getIdPlatform(),
                                        eventTitle
                                );

                                // When the builder returns a null map, only the plain text is
                                // sent.
                                if(jsonMap != null){

                                   // When a CTA URL is present, the CTA message is sent instead of
                                   // the plain text and is followed by the event list.
                                   if(ctaUrlMessage != null){
                                       return whatsAppService.sendTextMessageWithButton(ctaUrlMessage)
                                               .flatMap(ignore -> whatsAppService.sendTextMessageWithButton(jsonMap))
                                               .then(apiLhiaService.getSignOut(tokenModel.getRefreshToken()).thenReturn(responseLhia));
                                   }

                                    return whatsAppService.sendTextMessage(templateInitMessage)
                                            .flatMap(ignore -> whatsAppService.sendTextMessageWithButton(jsonMap))
                                            .then(apiLhiaService.getSignOut(tokenModel.getRefreshToken()).thenReturn(responseLhia));
                                }
                            }

                            return whatsAppService.sendTextMessage(templateInitMessage)
                                    .then(apiLhiaService.getSignOut(tokenModel.getRefreshToken()).thenReturn(responseLhia));
                        }

                        // Reached when the call is not successful or has no payload. The reply
                        // text is still read from the payload and sent as plain text.
                        String lhiaEventMessage = responseLhia.getPayload().getMessage();
                        // Unlike the success branch, sign-out here is chained with flatMap, so it
                        // is skipped if the text send completes empty. An error in this chain is
                        // wrapped by handleError and then also passes through the outer
                        // onErrorResume.
                        return whatsAppService.sendTextMessage(new TextMessageRequest(requestToLhia.getIdPlatform(),lhiaEventMessage))
                                .flatMap(ignore -> apiLhiaService.getSignOut(tokenModel.getRefreshToken()).thenReturn(responseLhia))
                                .onErrorResume(e-> handleError(e,"Error in sendMessageToLHIA"));
                    }).onErrorResume(e-> apiLhiaService.getSignOut(tokenModel.getRefreshToken()).then(handleError(e,"Error in sendMessageToLHIA"))));

}

/**
 * Sends a free question to LHIA, stores the exchange in history and answers over WhatsApp
 * according to the reply. The reply can be a hand-off to an advisor, a product carousel, a single
 * product card, or text with an optional event button. The data argument supplies the conversation
 * id and nick used for replies and the hand-off.
 */
private Mono<ResponseLhia> sendMessageToLHIA(RequestQuestionLhia requestToLhia,ExtractData data){

        // As in the event route, a getToken failure is not caught by the handler attached inside
        // the callback. History is saved before any reply is sent, so a failed save skips all
        // messages and goes to the sign-out error path.
        return apiLhiaService.getToken()
                .flatMap(tokenModel -> apiLhiaService.sendMesssageToLhia(requestToLhia,tokenModel.getAccessToken())
                        .flatMap(response -> saveHistoryConversations(requestToLhia,response,data))
                        .flatMap(responseLhia -> {
                            // This check runs first and returns without sending anything or
                            // signing out.
                            if(responseLhia.getResponse() != null &&  "REDIRECCION_ASESOR".equalsIgnoreCase(responseLhia.getResponse())){
                                log.info("REDIRECCION_ASESOR - no se realiza ninguna accion");
                                return Mono.just(responseLhia);
                            }
                           // Hands the conversation to a human agent through ThinkAgentService
                           // with a fixed greeting and the user's nick. As in the branch above, no
                           // sign-out follows.
                           if (responseLhia.getResponse() != null && responseLhia.getResponse().equalsIgnoreCase(EventLhiaEnum.REDIRECT_ASESOR.getKey())) {
                               log.info("redirecting to asesor");
                                RequestMessageModel requestMessageModel=new RequestMessageModel(data.getIdConversation(),
                                                                                                MessageTypeUtils.TYPE_MESSAGE,
                                                                                                data.getNick(),
                                                                                                MessageTypeUtils.TYPE_TEXT,"Hola, este usuario fue dirigido a ti por Marci y ahora requiere asistencia personalizada.",
                                                                                                null);
                                return thinkAgentService.redirectLhiaConversationToTSA(requestMessageModel).thenReturn(responseLhia);
                            }

                            // A non-empty product list decides the reply shape. Null and empty
                            // lists both go to the text branch.
                            if (responseLhia.getListProductVectorial() != null && !responseLhia.getListProductVectorial().isEmpty()) {
                                // Two or more products go out as one carousel, and the LHIA
                                // response text is passed to the builder.
                                if (responseLhia.getListProductVectorial().size() > 1) {
                                    Map<String, Object> carouselMap = builderMetaService.generateCarouselFromProducts(
                                        responseLhia.getListProductVectorial(), data.getIdConversation(), responseLhia.getResponse());

                                    return whatsAppService.sendTextMessageWithButton(carouselMap)
                                            .then(apiLhiaService.getSignOut(tokenModel.getRefreshToken())
                                                .thenReturn(responseLhia));
                                } else {
                                    // With exactly one product, a button built from the response
                                    // event is tried first, then a caption-and-button card. If
                                    // both builders return null, only sign-out runs.
                                    ResponseLhia.Product product = responseLhia.getListProductVectorial().get(0);
                                Map<String, Object> jsonMap = builderMetaService.generateButtonFromEventProduct(
                                    product, responseLhia.getResponse(), data.getIdConversation());

                                    if (jsonMap == null) {
                                        jsonMap = builderMetaService.generateButtonFromProductWithCaptionAndButton(
                                            product, data.getIdConversation());
                                    }

                                    if (jsonMap != null) {
                                        return whatsAppService.sendTextMessageWithButton(jsonMap)
                                                .then(apiLhiaService.getSignOut(tokenModel.getRefreshToken())
                                                    .thenReturn(responseLhia));
                                    }

                                    return apiLhiaService.getSignOut(tokenModel.getRefreshToken())
                                            .thenReturn(responseLhia);
                                }
                            }else {
                                // With no products, the response text is sent first. The event
                                // button, if the builder returns one, follows only after the text
                                // send emits a value.
                                Map<String, Object> jsonMap = builderMetaService.generateButtonFromEvent(
                                        responseLhia.getResponse(),data.getIdConversation());

                                return whatsAppService.sendTextMessage(new TextMessageRequest(data.getIdConversation(),responseLhia.getResponse()))
                                        .flatMap(ignore -> {
                                            // Passing the send result through keeps the chain
                                            // non-empty, so sign-out in the next flatMap still
                                            // runs.
                                            if (jsonMap != null) {  return whatsAppService.sendTextMessageWithButton(jsonMap);  }
                                            return Mono.just(ignore);
                                        }).flatMap(ignore -> apiLhiaService.getSignOut(tokenModel.getRefreshToken()).thenReturn(responseLhia))
                                        .onErrorResume(e-> handleError(e,"Error in sendMessageToLHIA"));
                            }

                        }).onErrorResume(e-> apiLhiaService.getSignOut(tokenModel.getRefreshToken()).then(handleError(e,"Error in sendMessageToLHIA"))));

    }

    /**
     * Stores the user's question and LHIA's reply as two history items. Both use the request's
     * platform id, platform and the user's nick, and their first labels are USER and LHIA. The
     * unchanged response is then passed on.
     */
    private Mono<ResponseLhia> saveHistoryConversations(RequestQuestionLhia requestToLhia,
                                                        ResponseLhia response,ExtractData data) {
        String messageResponseLhia=getMessageResponseLhia(response);
        HistoryConversationItem userHistoryConversationItem =
                new HistoryConversationItem(requestToLhia.getIdPlatform(),
                                            requestToLhia.getPlatform(),
                                            requestToLhia.getQuestion(),
                                            "USER",
                                            "LHIA",
                        data.getNick());

        HistoryConversationItem lhiaHistoryConversationItem =
                new HistoryConversationItem(requestToLhia.getIdPlatform(),
                                            requestToLhia.getPlatform(),
                                            messageResponseLhia,
                                            "LHIA",
                                            "LHIA",
                        data.getNick());

        // The LHIA item is saved before the user item. then() subscribes to the second save only
        // after the first completes, and the response is emitted only after both finish.
        return historyConversationItemService.save(lhiaHistoryConversationItem).then(historyConversationItemService.save(userHistoryConversationItem)).thenReturn(response);

    }

    /**
     * Chooses the text stored as LHIA's turn in history. For example, two products titled A and B
     * priced 10 and 20 give Disponemos de:, then A, Precio: 10, B, Precio: 20, each on its own
     * line.
     */
    private String getMessageResponseLhia(ResponseLhia response) {

        // ADD_PRODUCT takes priority over any product list. A null response fails this
        // equalsIgnoreCase check and moves on.
        if( "ADD_PRODUCT".equalsIgnoreCase(response.getResponse())) return "Producto Encontrado";

        // A null or empty product list falls back to the raw response text, which may itself be
        // null.
        return Optional
                .ofNullable(response.getListProductVectorial())
                .filter(list -> !list.isEmpty())
                .map(list ->
                        "Disponemos de:\n" +
                                list.stream()
                                        .map(p -> p.getTitulo() + "\n" + "Precio: " + p.getPrecio() + "\n")
                                        .collect(Collectors.joining())
                )
                .orElse(response.getResponse());
    }

    /**
     * Logs the error with its stack trace and returns a failed Mono of any element type, so it can
     * stand in for any branch's result. The original error becomes the cause of a RuntimeException
     * carrying the given message.
     */
    private <T> Mono<T> handleError(Throwable e,String errorMessage) {
        log.error(errorMessage,e);
        return Mono.error(new RuntimeException(errorMessage,e));
    }

    /**
     * Dependencies are set once here, and Spring injects them through this single constructor.
     */
    public LhiaProcessServiceImpl(final ApiLhiaService apiLhiaService,
                                  final ApiWhatsAppService whatsAppService,
                                  final ButtonBuilderMetaService builderMetaService,
                                  final HistoryConversationItemService historyConversationItemService,
                                  final ThinkAgentService thinkAgentService, final Environment env) {
        this.apiLhiaService = apiLhiaService;
        this.whatsAppService = whatsAppService;
        this.builderMetaService = builderMetaService;
        this.historyConversationItemService = historyConversationItemService;
        this.thinkAgentService = thinkAgentService;
        this.env = env;
    }
}
