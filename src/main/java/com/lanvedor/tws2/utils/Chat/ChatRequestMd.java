/*
 * Pairs a title with conversation history items; Lombok generates accessors, equality and an
 * all-fields constructor.
 */
package com.lanvedor.tws2.utils.Chat;

import com.lanvedor.tws2.Documents.HistoryConversationItem;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.List;

@Data
@AllArgsConstructor
public class ChatRequestMd {

    private String titulo;
    private List<HistoryConversationItem> mensajes;
}
