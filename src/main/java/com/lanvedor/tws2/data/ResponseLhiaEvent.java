/*
 * Lombok bean pairing a success flag with its payload; success is a nullable Boolean.
 */
package com.lanvedor.tws2.data;

import lombok.Data;

@Data
public class ResponseLhiaEvent {
    private Boolean success;
    private PayloadEvenLhia payload;
}
