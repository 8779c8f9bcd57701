package com.lanvedor.tws2.data;

import lombok.Data;

/**
 * Media lookup answer of the Cloud API: url is where the bytes are fetched, with the token.
 */
@Data
public class FileModelWhatsapp {
    private String url;
}
