/*
 * A ConfigServiceException whose type is set to BUCKET_DELETED, so it can be caught by class.
 */
package com.flipkart.kloud.config.error;

public class BucketDeletedException extends ConfigServiceException {
    public BucketDeletedException(String message) {
        super(message, TYPE.BUCKET_DELETED);
    }
}
