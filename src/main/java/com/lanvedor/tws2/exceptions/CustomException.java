/*
 * Unchecked exception carrying the HTTP status to answer with, beside its message; the status is
 * fixed at construction.
 */
package com.lanvedor.tws2.exceptions;

import org.springframework.http.HttpStatus;

import lombok.Getter;

@Getter
public class CustomException extends RuntimeException {
    private final HttpStatus httpStatus;

    public CustomException(String message, HttpStatus httpStatus) {
        super(message);
        this.httpStatus = httpStatus;
    }
}
