package com.lanvedor.tws2.Documents;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One campaign template sent to a conversation; send=false records an incident. createdAt is set
 * when the record is made, since the reports order and count by it.
 */
@Document(collection = "campaign_model")
@Data
@NoArgsConstructor
public class CampaignModel {
    @Id
    private String id;
    private String conversationId;
    private String messageTemplate;
    private String categoria;
    private String canal;
    private Boolean send;
    private String userName;
    private LocalDateTime createdAt = LocalDateTime.now();
}
