/*
 * Phone entry of a shared contact, holding the number and its label; unknown keys are ignored and
 * null fields are not written.
 */
package com.lanvedor.tws2.data.events.contact;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

@JsonInclude(NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class Phone {
    private String phone;
    private String type;
}
