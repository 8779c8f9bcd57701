/*
 * Request body of the image, video and document send endpoints: target number, file link and
 * caption.
 */
package com.lanvedor.tws2.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class FileMessageRequestFromHiper {
    private String phoneNumber;
    private String fileUrl;
    private String caption;
}
