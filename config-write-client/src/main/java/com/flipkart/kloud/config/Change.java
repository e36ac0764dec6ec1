/*
 * One entry of a bucket's history: the version a write produced and the message given with that
 * write.
 */
package com.flipkart.kloud.config;

public class Change {
    private int version;
    private String message;

    public int getVersion() {
        return version;
    }

    public String getMessage() {
        return message;
    }
}
