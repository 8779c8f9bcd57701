/*
 * Holds name parts read from JSON. Unknown keys are ignored, and null parts are not written back
 * out.
 */
package com.lanvedor.tws2.data.events.contact;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

@JsonInclude(NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class Name {
    private String first_name;
    private String last_name;
    /**
     * Maps the snake-case JSON key onto this camel-case field.
     */
    @JsonProperty("formatted_name")
    private String formattedName;
}
