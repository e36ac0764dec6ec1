/*
 * Shares one static Jackson ObjectMapper with default settings for decoding JSON text into a given
 * class and encoding any object as JSON text. Both directions throw IOException when the input
 * cannot be mapped.
 */
package com.flipkart.kloud.config.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JSON {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static <T> T decode(String json, Class<T> type) throws IOException {
        return MAPPER.readValue(json, type);
    }

    public static String encode(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }
}
