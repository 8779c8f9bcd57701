/*
 * Turns exceptions from reactive controllers into HTTP responses, most wrapped in
 * ApiResponse.error bodies whose code matches the HTTP status. Spring picks the handler whose
 * declared type is nearest to the thrown exception, so the Exception and RuntimeException handlers
 * serve as fallbacks for anything the narrower handlers do not match. Validation failures give 406
 * with messages per field, custom exceptions carry their own status, timeouts give 408 and missing
 * templates give 404. Only the two fallbacks log.
 */
package com.lanvedor.tws2.interceptors;

import com.lanvedor.tws2.config.ApiResponse;
import com.lanvedor.tws2.exceptions.CustomException;
import com.lanvedor.tws2.exceptions.TemplateNotFoundException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.bind.support.WebExchangeBindException;
import org.springframework.web.context.request.async.AsyncRequestTimeoutException;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@RestControllerAdvice
public class GlobalExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    @ExceptionHandler(WebExchangeBindException.class)
    public Mono<ResponseEntity<ApiResponse<Object>>> handleValidationExceptions(WebExchangeBindException ex) {
        // Keyed by field name, so a field that fails two constraints keeps only the message
        // iterated last. For example, two failed rules on "email" yield one entry.
        Map<String, String> errors = new HashMap<>();
        ex.getBindingResult().getAllErrors().forEach((error) -> {
            String fieldName = ((FieldError) error).getField();
            String errorMessage = error.getDefaultMessage();
            errors.put(fieldName, errorMessage);
        });

        // The 406 code appears both as the body's code and as the response status.
        ApiResponse<Object> response = ApiResponse.error(HttpStatus.NOT_ACCEPTABLE.value(), errors);
        return Mono.just(new ResponseEntity<>(response, HttpStatus.NOT_ACCEPTABLE));
    }

    // Manejador de excepciones global
    @ExceptionHandler(Exception.class) // Manejar todo tipo de excepciones
    public Mono<ResponseEntity<ApiResponse<Object>>> handleGlobalException(Exception ex, ServerWebExchange exchange) {
        // The stack trace goes only to the log. The client sees just the fixed generic message
        // below.
        log.error("ERROR", ex);

        ApiResponse<Object> response = ApiResponse.error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
                "Ha ocurrido un error, no se logr\u00f3 culminar el proceso.");

        return Mono.just(new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR));
    }

    /**
     * Gives the same response as the Exception handler. Being the closer type, it is chosen for
     * unchecked exceptions that no narrower handler matches.
     */
    @ExceptionHandler(RuntimeException.class)
    public Mono<ResponseEntity<ApiResponse<Object>>> handleGlobalException(RuntimeException ex, ServerWebExchange exchange) {
        log.error("ERROR", ex);
        ApiResponse<Object> response = ApiResponse.error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
                "Ha ocurrido un error, no se logr\u00f3 culminar el proceso.");
        return Mono.just(new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR));
    }

    // Manejador de excepciones TemplateNotFoundException
    @ExceptionHandler(TemplateNotFoundException.class)
    public ResponseEntity<Map<String, String>> handleTemplateNotFoundException(TemplateNotFoundException ex) {
        // Unlike the other handlers, this returns a plain ResponseEntity with no Mono and no
        // ApiResponse, so the body is only {"message": ...}.
        Map<String, String> errorResponse = new HashMap<>();
        errorResponse.put("message", ex.getMessage());
        return new ResponseEntity<>(errorResponse, HttpStatus.NOT_FOUND);
    }
    
    @ExceptionHandler(CustomException.class)
    public Mono<ResponseEntity<ApiResponse<Object>>> handleGlobalException(CustomException ex, ServerWebExchange exchange) {
        // The status comes from the exception itself and serves as both the body code and the HTTP
        // status.
        ApiResponse<Object> response = ApiResponse.error(ex.getHttpStatus().value(), ex.getMessage());
        return Mono.just(new ResponseEntity<>(response, ex.getHttpStatus()));
    }

    // Manejador de excepciones para AsyncRequestTimeoutException
    @ExceptionHandler(AsyncRequestTimeoutException.class)
    public Mono<ResponseEntity<ApiResponse<Object>>> handleAsyncRequestTimeoutException(ServerWebExchange exchange) {
        // The exception is not a parameter and nothing is logged, so every timeout gets the same
        // fixed 408 body.
        ApiResponse<Object> response = ApiResponse.error(HttpStatus.REQUEST_TIMEOUT.value(),
                "La solicitud ha tardado demasiado tiempo en procesarse.");
        return Mono.just(new ResponseEntity<>(response, HttpStatus.REQUEST_TIMEOUT));
    }

}
