package com.lanvedor.tws2.client.tsa.models;

import java.util.List;

import lombok.Data;

/**
 * The message TSA stored for a delivered message; files come back as attachments.
 */
@Data
public class CallbackTsaMessage {
    private List<Attachment> attachments;
}
