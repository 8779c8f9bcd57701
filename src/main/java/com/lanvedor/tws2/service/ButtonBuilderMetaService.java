/*
 * Declares builders that turn events and products into interactive message payloads held as maps
 * for a phone number. These cover single-event buttons, product cards with an image header, one
 * custom button, a button list from several events, and a product carousel.
 */
package com.lanvedor.tws2.service;

import com.lanvedor.tws2.data.ResponseLhia;

import java.util.List;
import java.util.Map;

public interface ButtonBuilderMetaService {
    Map<String, Object> generateButtonFromEvent(String event, String phoneNumber);

    Map<String, Object> generateButtonFromEventProduct(ResponseLhia.Product product, String event, String phoneNumber);

    Map<String, Object> generateButtonFromProductWithCaptionAndButton(ResponseLhia.Product product, String phoneNumber);

    Map<String, Object> generateOneButton(String buttonId, String buttonTitle, String phoneNumber, String buttonText);

    Map<String, Object> generateListButtonFromEvent(List<String> events, String phoneNumber, String titleEvent);

    Map<String, Object> generateCarouselFromProducts(List<ResponseLhia.Product> products, String phoneNumber, String bodyText);
}
