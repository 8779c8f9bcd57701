/*
 * Turns Lhia events and products into interactive message payloads, returned as maps addressed to
 * a phone number. Each method takes button ids and titles from EventLhiaEnum, builds ButtonReply
 * or CarouselCard objects and leaves the map layout to BuildButtonUtils. Product text comes from
 * BuildLhiaMessageUtils.captionListProductsDetail. The class holds no state beyond its logger, and
 * three methods return null when no known event matches, so callers must check before sending.
 */
package com.lanvedor.tws2.service.impl;

import com.lanvedor.tws2.data.ButtonReply;
import com.lanvedor.tws2.data.CarouselCard;
import com.lanvedor.tws2.data.ResponseLhia;
import com.lanvedor.tws2.service.ButtonBuilderMetaService;
import com.lanvedor.tws2.utils.BuildButtonUtils;
import com.lanvedor.tws2.utils.BuildLhiaMessageUtils;
import com.lanvedor.tws2.utils.EventLhiaEnum;
import com.lanvedor.tws2.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ButtonBuilderMetaServiceImpl implements ButtonBuilderMetaService {

    private static final Logger log = LoggerFactory.getLogger(ButtonBuilderMetaServiceImpl.class);

    /**
     * Builds one message holding a reply button for each recognized event, in input order, with
     * titleEvent as the message text. Returns null for a null list or when no event matches.
     */
    @Override
    public Map<String, Object> generateListButtonFromEvent(List<String> events,String phoneNumber, String titleEvent) {
        if(events == null) {
            return null;
        }
        ArrayList<ButtonReply> listButtons = new ArrayList<>();
        // Each event is compared against six keys: VER_CARRITO, COMPRAR, COMPRAR_CASH,
        // COMPRAR_CREDIT, AGREGAR_PRODUCTO and FINALIZAR. A match adds a button whose id is the
        // event key and whose title is the enum description. Unknown events are skipped and a
        // repeated event yields a repeated button; for example, the VER_CARRITO key, "foo" and the
        // FINALIZAR key give two buttons in that order.
        for (String evt : events) {
            if(evt.equals(EventLhiaEnum.VER_CARRITO.getKey())) {
                String description = EventLhiaEnum.VER_CARRITO.getDescription();
                ButtonReply btn = BuildButtonUtils.generateButton(evt, description);
                listButtons.add(btn);
            }
            if(evt.equals(EventLhiaEnum.COMPRAR.getKey())) {
                String description = EventLhiaEnum.COMPRAR.getDescription();
                ButtonReply btn = BuildButtonUtils.generateButton(evt, description);
                listButtons.add(btn);
            }
            if(evt.equals(EventLhiaEnum.COMPRAR_CASH.getKey())) {
                String description = EventLhiaEnum.COMPRAR_CASH.getDescription();
                ButtonReply btn = BuildButtonUtils.generateButton(evt, description);
                listButtons.add(btn);
            }
            if(evt.equals(EventLhiaEnum.COMPRAR_CREDIT.getKey())) {
                String description = EventLhiaEnum.COMPRAR_CREDIT.getDescription();
                ButtonReply btn = BuildButtonUtils.generateButton(evt, description);
                listButtons.add(btn);
            }
            if(evt.equals(EventLhiaEnum.AGREGAR_PRODUCTO.getKey())) {
                String description = EventLhiaEnum.AGREGAR_PRODUCTO.getDescription();
                ButtonReply btn = BuildButtonUtils.generateButton(evt, description);
                listButtons.add(btn);
            }
            if(evt.equals(EventLhiaEnum.FINALIZAR.getKey())) {
                String description = EventLhiaEnum.FINALIZAR.getDescription();
                ButtonReply btn = BuildButtonUtils.generateButton(evt, description);
                listButtons.add(btn);
            }
        }
        // An empty list means nothing matched, so null is returned rather than a message without
        // buttons.
        if(!listButtons.isEmpty()) {
            return BuildButtonUtils.createInteractiveMessage(phoneNumber, titleEvent, listButtons);
        }
        return null;
    }

    /**
     * Builds a single-button message for the two supported events, with the enum title as the
     * message text; any other event returns null.
     */
    @Override
    public Map<String, Object> generateButtonFromEvent(String event,String phoneNumber) {
        if(event.equals(EventLhiaEnum.VER_CARRITO.getKey())) {
            // For VER_CARRITO the raw event key is both the button id and its visible title.
            List<ButtonReply> listButtons = BuildButtonUtils.generateOneButton(event, event);
            return BuildButtonUtils.createInteractiveMessage(phoneNumber, EventLhiaEnum.VER_CARRITO.getTitle(), listButtons);
        }
        if(event.equals(EventLhiaEnum.AGREGAR_PRODUCTO.getKey())) {
            // AGREGAR_PRODUCTO shows the enum description on the button while keeping the key as
            // its id.
            String eventButton = EventLhiaEnum.AGREGAR_PRODUCTO.getDescription();
            List<ButtonReply> listButtons = BuildButtonUtils.generateOneButton(event, eventButton);
            return BuildButtonUtils.createInteractiveMessage(phoneNumber, EventLhiaEnum.AGREGAR_PRODUCTO.getTitle(), listButtons);
        }
        return null;
    }

    /**
     * Handles the same two events as generateButtonFromEvent, but the message carries an image
     * header from the product and uses the product caption as body text instead of the enum title.
     */
    @Override
    public Map<String, Object> generateButtonFromEventProduct(ResponseLhia.Product product,String event, String phoneNumber) {
        // Header and body are built before the event check, so they are computed even when the
        // event is unsupported and null is returned.
        Map<String, Object> header = BuildButtonUtils.GenerateImageHeader(product.getImagenUrl());
        String productBody = BuildLhiaMessageUtils.captionListProductsDetail(product);

        if(event.equals(EventLhiaEnum.VER_CARRITO.getKey())) {
            List<ButtonReply> listButtons = BuildButtonUtils.generateOneButton(event, event);
            return BuildButtonUtils.createInteractiveMessageWithHeader(phoneNumber,
                    productBody, listButtons, header);
        }
        if(event.equals(EventLhiaEnum.AGREGAR_PRODUCTO.getKey())){
            String eventButton = EventLhiaEnum.AGREGAR_PRODUCTO.getDescription();
            List<ButtonReply> listButtons = BuildButtonUtils.generateOneButton(event, eventButton);
            return BuildButtonUtils.createInteractiveMessageWithHeader(phoneNumber, productBody, listButtons, header);
        }
        return null;
    }
    /**
     * Builds a product card with one add-to-cart button whose id embeds the product id.
     */
    @Override
    public Map<String, Object> generateButtonFromProductWithCaptionAndButton(ResponseLhia.Product product, String phoneNumber) {
        log.info("lista de productos: {}, {}", phoneNumber, product);
        // Every "{CODE}" in the ADD_CART_CODE key is replaced by the product id; for example, id
        // 42 turns "{CODE}" into "42". The button title is the enum title.
        String codeEventProduct = EventLhiaEnum.ADD_CART_CODE.getKey().replace("{CODE}", String.valueOf(product.getId()));
        List<ButtonReply> listButtons = BuildButtonUtils.generateOneButton(codeEventProduct, EventLhiaEnum.ADD_CART_CODE.getTitle());
        Map<String, Object> header = BuildButtonUtils.GenerateImageHeader(product.getImagenUrl());
        return BuildButtonUtils.createInteractiveMessageWithHeader(phoneNumber,
                BuildLhiaMessageUtils.captionListProductsDetail(product), listButtons, header);
    }
    
    /**
     * Thin wrapper: one button with the given id and title, with buttonText as the message text.
     */
    @Override
    public Map<String, Object> generateOneButton(String buttonId, String buttonTitle, String phoneNumber, String buttonText) {
        List<ButtonReply> listButtons = BuildButtonUtils.generateOneButton(buttonId, buttonTitle);
        return BuildButtonUtils.createInteractiveMessage(phoneNumber, buttonText, listButtons);
    }

    /**
     * Builds one card per product, in list order, holding the image URL, caption body, an
     * "Agregar" button and a "Detalle" button. An empty list yields a carousel with no cards.
     */
    @Override
    public Map<String, Object> generateCarouselFromProducts(List<ResponseLhia.Product> products, String phoneNumber, String bodyText) {
        List<CarouselCard> cards = products.stream()
                .map(product -> {
                    // Genera los IDs de los botones "Agregar" y "Detalle" de la tarjeta
                    String buttonId = EventLhiaEnum.ADD_CART_CODE.getKey().replace("{CODE}", String.valueOf(product.getId()));
                    // Uses the DETAIL_CODE pattern with the same product id as the Agregar button
                    // id, so both buttons on a card carry that product's id; for example, id 7
                    // fills "{CODE}" with "7" in each.
                    String detailButtonId = EventLhiaEnum.DETAIL_CODE.getKey().replace("{CODE}", String.valueOf(product.getId()));
                    String cardBody =  BuildLhiaMessageUtils.captionListProductsDetail(product);
                    return new CarouselCard(product.getImagenUrl(),cardBody, buttonId, "Agregar", detailButtonId, "Detalle" );

                })
                .collect(Collectors.toList());

        // bodyText goes through Utils.truncateString with 1024 before the carousel is built; the
        // cards are passed as built.
        return BuildButtonUtils.createCarouselMessage(phoneNumber, Utils.truncateString(bodyText,1024), cards);
    }

}
