package com.lanvedor.tws2.data.campaigns.whatsapp;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Cloud API body of a template message to one number.
 */
@Data
@NoArgsConstructor
public class WhatsAppCampaignModel {
    private String messaging_product = "whatsapp";
    private String to;
    private String type = "template";
    private TemplateWhatsApp template;

    public WhatsAppCampaignModel(String to, TemplateWhatsApp template) {
        this.to = to;
        this.template = template;
    }
}
