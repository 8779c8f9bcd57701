/*
 * One file on a TSA message, given as dataUrl and fileType.
 */
package com.lanvedor.tws2.client.tsa.models;

import lombok.Data;

@Data
public class Attachment {
    private String dataUrl;
    private String fileType;
}
