package com.lanvedor.tws2.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Error body of the exception handler: the status code and a message or the field errors.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ApiResponse<T> {
    private int code;
    private T message;

    public static <T> ApiResponse<T> error(int code, T message) {
        return new ApiResponse<>(code, message);
    }
}
