/*
 * A ConfigServiceException whose type is set to STALE_SERVER, so it can be caught by class.
 */
package com.flipkart.kloud.config.error;

public class StaleServerException extends ConfigServiceException {
    public StaleServerException(String message) {
        super(message, TYPE.STALE_SERVER);
    }
}
