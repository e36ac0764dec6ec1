/*
 * Holds the type and message of an error body and turns them into the matching exception class.
 * Callers can then catch the not-found, deleted, stale-server and watch-timeout cases by class.
 */
package com.flipkart.kloud.config;

import com.flipkart.kloud.config.error.BucketDeletedException;
import com.flipkart.kloud.config.error.ConfigServiceException;
import com.flipkart.kloud.config.error.NotFoundException;
import com.flipkart.kloud.config.error.StaleServerException;
import com.flipkart.kloud.config.error.WatchTimeoutException;

public class ErrorRepresentation {
    private ConfigServiceException.TYPE type;
    private String message;

    public ConfigServiceException.TYPE getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Any other type, such as CONFLICT or BAD_REQUEST, becomes a plain ConfigServiceException that
     * carries the type. A null type makes the switch throw NullPointerException.
     */
    public ConfigServiceException getException() {
        switch (type) {
            case NOT_FOUND:
                return new NotFoundException(message);
            case BUCKET_DELETED:
                return new BucketDeletedException(message);
            case STALE_SERVER:
                return new StaleServerException(message);
            case WATCH_TIMEOUT:
                return new WatchTimeoutException(message);
            default:
                return new ConfigServiceException(message, type);
        }
    }
}
