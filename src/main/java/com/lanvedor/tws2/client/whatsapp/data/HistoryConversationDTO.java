package com.lanvedor.tws2.client.whatsapp.data;

import java.util.List;

import lombok.Data;

/**
 * A conversation and its messages, as imported from an earlier history.
 */
@Data
public class HistoryConversationDTO {
    private HistoryConversationReq conversation;
    private List<HistoryConversationItemReq> items;
}
