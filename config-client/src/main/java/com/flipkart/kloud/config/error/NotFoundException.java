/*
 * A ConfigServiceException whose type is set to NOT_FOUND, so it can be caught by class.
 */
package com.flipkart.kloud.config.error;

public class NotFoundException extends ConfigServiceException {
    public NotFoundException(String message) {
        super(message, TYPE.NOT_FOUND);
    }
}
