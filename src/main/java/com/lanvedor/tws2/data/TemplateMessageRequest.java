package com.lanvedor.tws2.data;

import com.lanvedor.tws2.data.campaigns.whatsapp.WhatsAppCampaignModel;

/**
 * A template message body, sent as it is by ApiWhatsAppService.sendToWhatsAppAPI.
 */
public class TemplateMessageRequest extends WhatsAppCampaignModel {
}
