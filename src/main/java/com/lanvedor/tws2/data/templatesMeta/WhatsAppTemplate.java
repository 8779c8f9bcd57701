package com.lanvedor.tws2.data.templatesMeta;

import java.util.List;

import lombok.Data;

/**
 * A template as /api/templates shows it; fileUrl is the image stored for its id, if any.
 */
@Data
public class WhatsAppTemplate {
    private String id;
    private String name;
    private String language;
    private String status;
    private String category;
    private List<Component> components;
    private String fileUrl;

    @Data
    public static class Component {
        private String type;
        private String format;
        private String text;
    }
}
