/*
 * Holds one report row: a user message and a second-agent message, each with its creation time,
 * plus a no-response flag, built through the Lombok all-args constructor.
 */
package com.lanvedor.tws2.DTO;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data

@AllArgsConstructor
public class ReportTimeResponseDTO {
    private String idPlatform;
    private String userMessage;
    private LocalDateTime userCreatedAt;
    private String secondThinkAgentMessage;
    private LocalDateTime secondThinkAgentCreatedAt;
    private Boolean noResponse;


}
