/*
 * Lombok bean pairing a button id with its title, buildable empty or with both.
 */
package com.lanvedor.tws2.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ButtonReply {
    private String id;
    private String title;
}
