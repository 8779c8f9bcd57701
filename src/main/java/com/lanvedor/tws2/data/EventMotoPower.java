package com.lanvedor.tws2.data;

import com.lanvedor.tws2.data.campaigns.whatsapp.WhatsAppCampaignModel;

/**
 * An event template message body, sent as it is by ApiWhatsAppService.sendToWhatsAppAPI.
 */
public class EventMotoPower extends WhatsAppCampaignModel {
}
