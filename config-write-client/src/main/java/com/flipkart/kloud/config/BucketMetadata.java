/*
 * A bucket's name and version as the write calls return them, without keys. Only getters are
 * shown.
 */
package com.flipkart.kloud.config;

public class BucketMetadata {
    private String name;
    private int version;

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }
}
