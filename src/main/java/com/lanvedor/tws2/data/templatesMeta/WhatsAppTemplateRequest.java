package com.lanvedor.tws2.data.templatesMeta;

import com.lanvedor.tws2.data.campaigns.whatsapp.ComponentWhatsapp;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A campaign send: the template to use, its header image link and body values, the number, the
 * text kept in history (template), its category and the advisor channel code (canal).
 */
@Data
public class WhatsAppTemplateRequest {
    private String number;
    private String templateName;
    private String language;
    private String header;
    private List<String> body;
    private String template;
    private String categoria;
    private String canal;

    /**
     * An image header from its link, or null when there is none.
     */
    public ComponentWhatsapp generarHeaderComponent(String header) {
        if (header == null || header.isBlank()) {
            return null;
        }
        return new ComponentWhatsapp("header", List.of(Map.of("type", "image", "image", Map.of("link", header))));
    }

    /**
     * One text parameter per body value, in order, or null when there are none.
     */
    public ComponentWhatsapp generarBodyComponent(List<String> body) {
        if (body == null || body.isEmpty()) {
            return null;
        }
        return new ComponentWhatsapp("body", body.stream()
                .<Map<String, Object>>map(text -> Map.of("type", "text", "text", text))
                .toList());
    }
}
