package com.lanvedor.tws2.Documents;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A message as it was received, kept with who sent it.
 */
@Document(collection = "user_response")
@Data
@NoArgsConstructor
public class ResponseModel {
    @Id
    private String id;
    private String from;
    private Object body;
}
