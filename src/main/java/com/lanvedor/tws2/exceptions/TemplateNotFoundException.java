/*
 * Unchecked exception whose message names the template id that was not found.
 */
package com.lanvedor.tws2.exceptions;

public class TemplateNotFoundException extends RuntimeException {

    public TemplateNotFoundException(String id) {
        super("Template not found: " + id);
    }
}
