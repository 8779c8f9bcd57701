/*
 * Request body of the analytics endpoint, holding the start and end dates forwarded unparsed.
 */
package com.lanvedor.tws2.data;

import java.util.Date;

import lombok.Data;

@Data
public class DateConversation {
    private Date fecha_inicio;
    private Date fecha_fin;
}
