/*
 * Holds Markdown message templates containing brace placeholders for coordinates, a date and an
 * image URL.
 */
package com.lanvedor.tws2.tsa.utils;

public class TemplateTsaMessages {

    public static String TEMPLATE_MD_LOCATION =
            "📍 **Mensaje de ubicación**: \n" +
            "[Ver ubicación](https://www.google.com/maps?q={lat},{lon})";

    public static String TEMPLATE_MD_IMAGE =
            "![Imagen {date}]({image_url})";


}
