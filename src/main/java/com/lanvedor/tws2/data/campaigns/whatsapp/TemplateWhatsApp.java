/*
 * Template part of a Cloud API message body: its name, language object and components, in the
 * order the API reads them.
 */
package com.lanvedor.tws2.data.campaigns.whatsapp;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TemplateWhatsApp {
    private String name;
    private Map<String, String> language;
    private List<ComponentWhatsapp> components;

    /**
     * Argument order is name, components, language; Map.of makes the language map immutable and
     * throws NullPointerException on a null code.
     */
    public TemplateWhatsApp(String name, List<ComponentWhatsapp> components, String language) {
        this.name = name;
        this.components = components;
        this.language = Map.of("code", language);
    }
}
