/*
 * Jackson-mapped contact record: unknown JSON properties are skipped, and null fields are left out
 * when it is written.
 */
package com.lanvedor.tws2.data.events.contact;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.lanvedor.tws2.data.events.profile.Profile;

import java.util.List;

import lombok.Data;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

@JsonInclude(NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class Contact {
    private Profile profile;
    /**
     * The field name matches its JSON key as written, with no renaming.
     */
    private String wa_id;
    private Name name;
    private List<Phone> phones;
}
