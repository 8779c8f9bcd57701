/*
 * Jackson-serialized body of the storage upload: Base64 content, a media subtype and a folder
 * name.
 */
package com.lanvedor.tws2.client.fileStorage;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class FileUploadRequest {
    private String base64;
    private String contentType;
    private String folder;
}
