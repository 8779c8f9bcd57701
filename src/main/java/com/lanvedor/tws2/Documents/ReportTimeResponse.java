/*
 * Maps one record of the viewUserAndSecondThinkAgent MongoDB collection, pairing a user message
 * and its creation time with an agent reply, its creation time and that agent's username.
 */
package com.lanvedor.tws2.Documents;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "viewUserAndSecondThinkAgent")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReportTimeResponse {

    /**
     * idPlatform is the document key.
     */
    @Id
    private String idPlatform;
    private String userMessage;
    private LocalDateTime userCreatedAt;
    private String secondThinkAgentMessage;
    private LocalDateTime secondThinkAgentCreatedAt;
    private Boolean noResponse;
    private String secondThinkAgentAgentUsername;

}
