/*
 * Holds one version of a named bucket: its name, version number and key map. Only getters are
 * shown, so nothing in this class sets the fields. validateName checks a name before it is used.
 */
package com.flipkart.kloud.config;

import com.flipkart.kloud.config.error.ConfigServiceException;

import java.util.Map;
import java.util.regex.Pattern;

public class Bucket {
    private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9._-]+");

    private String name;
    private int version;
    private Map<String, Object> keys;

    /**
     * Accepts only one or more letters, digits, dots, underscores and hyphens. Null or a name such
     * as "bad/name" throws a ConfigServiceException of type BAD_REQUEST.
     */
    public static void validateName(String name) throws ConfigServiceException {
        if (name == null || !VALID_NAME.matcher(name).matches()) {
            throw new ConfigServiceException(String.format("Invalid bucket name: %s", name), ConfigServiceException.TYPE.BAD_REQUEST);
        }
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public Map<String, Object> getKeys() {
        return keys;
    }
}
