/*
 * Conversation header of an imported history: platform id, nick and platform name.
 */
package com.lanvedor.tws2.client.whatsapp.data;

import lombok.Data;

@Data
public class HistoryConversationReq {
    private String idPlatform;
    private String nick;
    private String platform;
}
