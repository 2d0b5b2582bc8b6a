/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.talreria.open.util;

public class ProxyException extends RuntimeException {
    public ProxyException(String message) {
        super(message);
    }
}
