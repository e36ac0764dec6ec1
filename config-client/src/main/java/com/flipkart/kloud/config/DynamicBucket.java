/*
 * Wraps a replaceable Bucket together with deleted and connected flags. All three are volatile, so
 * a watching thread's updates are seen by reader threads without locking. The name is fixed from
 * the first Bucket.
 */
package com.flipkart.kloud.config;

import java.util.Map;

public class DynamicBucket {
    private final String name;
    private volatile Bucket bucket;
    private volatile boolean deleted;
    private volatile boolean connected;

    public DynamicBucket(Bucket bucket) {
        this.name = bucket.getName();
        this.bucket = bucket;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return bucket.getVersion();
    }

    /**
     * getVersion and getKeys each read the field on their own. If an update lands between the two
     * calls, they can describe different versions.
     */
    public Map<String, Object> getKeys() {
        return bucket.getKeys();
    }

    public void updateBucket(Bucket bucket) {
        this.bucket = bucket;
    }

    public void deleteBucket() {
        deleted = true;
    }

    public void connected() {
        connected = true;
    }

    public void disconnected(Exception e) {
        connected = false;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isConnected() {
        return connected;
    }
}
