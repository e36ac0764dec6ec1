/*
 * A ConfigServiceException whose type is set to WATCH_TIMEOUT, so it can be caught by class.
 */
package com.flipkart.kloud.config.error;

public class WatchTimeoutException extends ConfigServiceException {
    public WatchTimeoutException(String message) {
        super(message, TYPE.WATCH_TIMEOUT);
    }
}
