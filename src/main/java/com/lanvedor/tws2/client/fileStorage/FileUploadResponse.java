package com.lanvedor.tws2.client.fileStorage;

import lombok.Data;

/**
 * Storage answer to an upload; payload.path is where the file was kept.
 */
@Data
public class FileUploadResponse {
    private Payload payload;

    @Data
    public static class Payload {
        private String path;
    }
}
