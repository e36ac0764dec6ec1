/*
 * Hands out one DynamicBucket per bucket name. The first request for a name fetches its latest
 * version, passes it to the API's watchBucket and only then caches it. Later requests get that
 * same object.
 */
package com.flipkart.kloud.config;

import com.flipkart.kloud.config.error.ConfigServiceException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class DynamicBucketCache {
    private final Map<String, DynamicBucket> buckets = new HashMap<>();

    /**
     * Synchronized, so two threads asking for a new name cannot both fetch and watch it. If the
     * fetch or watchBucket throws, nothing is cached and the next call tries again.
     */
    public synchronized DynamicBucket getDynamicBucket(String name, BucketAPI api, ExecutorService executorService) throws IOException, ConfigServiceException {
        DynamicBucket bucket = buckets.get(name);
        if (bucket == null) {
            bucket = new DynamicBucket(api.fetchBucketLatest(name));
            api.watchBucket(bucket);
            buckets.put(name, bucket);
        }
        return bucket;
    }
}
