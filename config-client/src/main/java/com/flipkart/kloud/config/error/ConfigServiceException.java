/*
 * A checked exception that carries a TYPE classifying the failure. Callers read getType to tell
 * apart cases that have no subclass of their own, such as CONFLICT and BAD_REQUEST.
 */
package com.flipkart.kloud.config.error;

public class ConfigServiceException extends Exception {
    private final TYPE type;

    public ConfigServiceException(String message, TYPE type) {
        super(message);
        this.type = type;
    }

    public ConfigServiceException(String message, TYPE type, Throwable cause) {
        super(message, cause);
        this.type = type;
    }

    public TYPE getType() {
        return type;
    }

    public enum TYPE {
        BAD_REQUEST, NOT_FOUND, CONFLICT, STALE_SERVER, WATCH_TIMEOUT, BUCKET_DELETED, SERVER_ERROR
    }
}
