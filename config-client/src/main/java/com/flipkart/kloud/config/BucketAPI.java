/*
 * Declares the calls a reader makes on the config service: fetching a bucket's latest version or a
 * given version, handing a DynamicBucket to watchBucket, and shutting down.
 */
package com.flipkart.kloud.config;

import com.flipkart.kloud.config.error.ConfigServiceException;

import java.io.IOException;

public interface BucketAPI {
    Bucket fetchBucketLatest(String name) throws IOException, ConfigServiceException;

    Bucket fetchBucketVersion(String name, int requestedVersion) throws IOException, ConfigServiceException;

    void watchBucket(DynamicBucket dynamicBucket) throws ConfigServiceException;

    void shutdown();
}
