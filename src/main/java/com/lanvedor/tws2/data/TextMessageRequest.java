/*
 * Text send request read by /send-message and /sendText; the two-argument constructor leaves
 * channel and origin null.
 */
package com.lanvedor.tws2.data;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TextMessageRequest {
    private String phoneNumber;
    private String message;
    private String channel;
    private String origin;

    public TextMessageRequest(String phoneNumber, String message) {
        this.phoneNumber = phoneNumber;
        this.message = message;
    }
}
