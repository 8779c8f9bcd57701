/*
 * Builds nested maps shaped like WhatsApp Cloud API request bodies for reply-button, image-header,
 * carousel and call-to-action URL messages, and offers small ButtonReply factories. Each create
 * method starts a fresh top-level map with messaging_product, to and type "interactive". It then
 * nests an interactive map holding the body text and an action map built from the inputs.
 * GenerateImageHeader produces the header argument that createInteractiveMessageWithHeader
 * expects. All maps are plain HashMaps, so key order in any serialized output is not fixed, and
 * nothing here sends or validates the payload.
 */
package com.lanvedor.tws2.utils;

import com.lanvedor.tws2.data.ButtonReply;
import com.lanvedor.tws2.data.CarouselCard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuildButtonUtils {

    /**
     * Gives the same result as generateOneButtonObject: both wrap the id and title in a new
     * ButtonReply without checking either value.
     */
    public static ButtonReply generateButton(String id, String title) {
        return new ButtonReply(id, title);
    }

    /**
     * Arrays.asList returns a fixed-size list, so callers can read or replace its single element,
     * but add or remove throws UnsupportedOperationException.
     */
    public static List<ButtonReply> generateOneButton(String id, String title) {
        return Arrays.asList(new ButtonReply(id, title));
    }

    public static ButtonReply generateOneButtonObject(String id, String title) {
        return new ButtonReply(id, title);
    }

    /**
     * Returns {"type":"image","image":{"link":link}}, storing the link as given even when it is
     * null.
     */
    public static Map<String, Object> GenerateImageHeader(String link){
        Map<String, Object> headerMap = new HashMap<>();
        headerMap.put("type", "image");
        Map<String, String> imageMap = new HashMap<>();
        imageMap.put("link", link);
        headerMap.put("image", imageMap);
        return headerMap;
    }

    /**
     * Builds the same structure as createInteractiveMessage plus an interactive.header entry; the
     * header map is inserted by reference, not copied, so later changes to it show in the result.
     */
    public static Map<String, Object> createInteractiveMessageWithHeader(String phoneNumber, String buttonText,
                                                                 List<ButtonReply> buttons, Map<String, Object> header) {
        Map<String, Object> body = new HashMap<>();
        body.put("messaging_product", "whatsapp");
        body.put("recipient_type", "individual");
        body.put("to", phoneNumber);
        body.put("type", "interactive");

        Map<String, Object> interactiveMap = new HashMap<>();
        interactiveMap.put("type", "button");

        Map<String, String> bodyMap = new HashMap<>();
        bodyMap.put("text", buttonText);

        // A null header still creates the "header" key with a null value, because HashMap accepts
        // null values.
        interactiveMap.put("header", header);
        interactiveMap.put("body", bodyMap);

        Map<String, Object> actionMap = new HashMap<>();
        List<Map<String, Object>> buttonsList = new ArrayList<>();
        // buttons must be non-null because the for-each dereferences it, and an empty list yields
        // "buttons": []. Each ButtonReply becomes {"type":"reply","reply":{"id":...,"title":...}},
        // in list order.
        for(ButtonReply button : buttons) {
            Map<String, Object> buttonMap = new HashMap<>();
            buttonMap.put("type", "reply");
            Map<String, String> replyMap = new HashMap<>();
            replyMap.put("id", button.getId());
            replyMap.put("title", button.getTitle());
            buttonMap.put("reply", replyMap);
            buttonsList.add(buttonMap);
        }
        actionMap.put("buttons", buttonsList);

        interactiveMap.put("action", actionMap);
        body.put("interactive", interactiveMap);

        return body;
    }

    /**
     * The header-less variant; its loop mirrors createInteractiveMessageWithHeader, so a change to
     * the button shape must be made in both methods.
     */
    public static Map<String, Object> createInteractiveMessage(String phoneNumber, String buttonText, List<ButtonReply> buttons) {
        Map<String, Object> body = new HashMap<>();
        body.put("messaging_product", "whatsapp");
        body.put("recipient_type", "individual");
        body.put("to", phoneNumber);
        body.put("type", "interactive");

        Map<String, Object> interactiveMap = new HashMap<>();
        interactiveMap.put("type", "button");

        Map<String, String> bodyMap = new HashMap<>();
        bodyMap.put("text", buttonText);

        interactiveMap.put("body", bodyMap);

        Map<String, Object> actionMap = new HashMap<>();
        List<Map<String, Object>> buttonsList = new ArrayList<>();
        for (ButtonReply button : buttons) {
            Map<String, Object> buttonMap = new HashMap<>();
            buttonMap.put("type", "reply");
            Map<String, String> replyMap = new HashMap<>();
            replyMap.put("id", button.getId());
            replyMap.put("title", button.getTitle());
            buttonMap.put("reply", replyMap);
            buttonsList.add(buttonMap);
        }
        actionMap.put("buttons", buttonsList);

        interactiveMap.put("action", actionMap);
        body.put("interactive", interactiveMap);

        return body;
    }

    /**
     * Cards are emitted in list order and card_index is the list position, so three cards get
     * indexes 0, 1 and 2. Each card carries an image header, body text and one or two quick_reply
     * buttons. The outer action holds only the cards list.
     */
    public static Map<String, Object> createCarouselMessage(String phoneNumber, String bodyText, List<CarouselCard> cards) {
        Map<String, Object> body = new HashMap<>();
        body.put("messaging_product", "whatsapp");
        body.put("recipient_type", "individual");
        body.put("to", phoneNumber);
        body.put("type", "interactive");

        Map<String, Object> interactiveMap = new HashMap<>();
        interactiveMap.put("type", "carousel");

        Map<String, String> bodyMap = new HashMap<>();
        bodyMap.put("text", bodyText);
        interactiveMap.put("body", bodyMap);

        List<Map<String, Object>> cardsList = new ArrayList<>();
        for (int i = 0; i < cards.size(); i++) {
            CarouselCard card = cards.get(i);

            Map<String, Object> cardMap = new HashMap<>();
            cardMap.put("card_index", i);
            // Every card gets the constant type "cta_url", whatever the CarouselCard contains.
            cardMap.put("type", "cta_url");

            Map<String, Object> headerMap = new HashMap<>();
            headerMap.put("type", "image");

            Map<String, String> imageMap = new HashMap<>();
            imageMap.put("link", card.getImageLink());
            headerMap.put("image", imageMap);
            cardMap.put("header", headerMap);

            Map<String, String> cardBodyMap = new HashMap<>();
            cardBodyMap.put("text", card.getBodyText());
            cardMap.put("body", cardBodyMap);

            Map<String, Object> actionMap = new HashMap<>();
            List<Map<String, Object>> buttonsList = new ArrayList<>();

            // Botón principal de la tarjeta
            Map<String, Object> buttonMap = new HashMap<>();
            buttonMap.put("type", "quick_reply");
            Map<String, String> quickReplyMap = new HashMap<>();
            quickReplyMap.put("id", card.getButtonId());
            quickReplyMap.put("title", card.getButtonTitle());
            buttonMap.put("quick_reply", quickReplyMap);
            buttonsList.add(buttonMap);

            // Botón de detalle, solo si la tarjeta lo define
            if (card.getDetailButtonId() != null) {
                // The detail title is not checked here, so a card with a detail id but a null
                // detail title still gets a second button whose title is null.
                Map<String, Object> detailButtonMap = new HashMap<>();
                detailButtonMap.put("type", "quick_reply");
                Map<String, String> detailQuickReplyMap = new HashMap<>();
                detailQuickReplyMap.put("id", card.getDetailButtonId());
                detailQuickReplyMap.put("title", card.getDetailButtonTitle());
                detailButtonMap.put("quick_reply", detailQuickReplyMap);
                buttonsList.add(detailButtonMap);
            }

            actionMap.put("buttons", buttonsList);
            cardMap.put("action", actionMap);
            cardsList.add(cardMap);
        }

        // This is a separate action map at the interactive level; the per-card actionMap declared
        // inside the loop is out of scope here, so the names do not clash.
        Map<String, Object> actionMap = new HashMap<>();
        actionMap.put("cards", cardsList);
        interactiveMap.put("action", actionMap);

        body.put("interactive", interactiveMap);

        return body;
    }

    /**
     * Unlike the other builders, this body has no recipient_type key. Its action is named
     * "cta_url" and passes display_text and url unchanged as its parameters.
     */
    public static Map<String, Object> createCtaUrlMessage(
            String phoneNumber,
            String bodyText,
            String displayText,
            String url) {

        Map<String, Object> body = new HashMap<>();
        body.put("messaging_product", "whatsapp");
        body.put("to", phoneNumber);
        body.put("type", "interactive");

        Map<String, Object> interactiveMap = new HashMap<>();

        interactiveMap.put("type", "cta_url");

        Map<String, String> bodyMap = new HashMap<>();
        bodyMap.put("text", bodyText);
        interactiveMap.put("body", bodyMap);

        Map<String, Object> actionMap = new HashMap<>();
        actionMap.put("name", "cta_url");
        Map<String, String> parametersMap = new HashMap<>();
        parametersMap.put("display_text", displayText);
        parametersMap.put("url", url);
        actionMap.put("parameters", parametersMap);
        interactiveMap.put("action", actionMap);

        body.put("interactive", interactiveMap);

        return body;
    }
}
