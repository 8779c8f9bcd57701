package com.lanvedor.tws2.client.whatsapp.data;

import lombok.Data;

/**
 * createdAt is text in the form dd-MM-yyyy HH:mm:ss.
 */
@Data
public class HistoryConversationItemReq {
    private String idPlatform;
    private String platform;
    private String nick;
    private String message;
    private String type;
    private String rol;
    private String messageTypeMode;
    private String createdAt;
}
