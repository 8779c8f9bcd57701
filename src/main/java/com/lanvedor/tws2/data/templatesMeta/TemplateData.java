package com.lanvedor.tws2.data.templatesMeta;

import java.util.List;

import lombok.Data;

/**
 * Message templates of the business account, as the Cloud API lists them.
 */
@Data
public class TemplateData {
    private List<Template> data;

    @Data
    public static class Template {
        private String id;
        private String name;
        private String language;
        private String status;
        private String category;
        private List<WhatsAppTemplate.Component> components;
    }
}
