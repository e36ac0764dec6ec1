/*
 * Maps a SimpleHttpResponse to a typed result according to its status code. On a success status
 * the JSON body is decoded into Bucket, BucketMetadata or an array of Change. On any other status
 * the body is decoded as an ErrorRepresentation, and the exception it yields is thrown. If JSON
 * parsing fails, the IOException becomes a ConfigServiceException of type SERVER_ERROR that quotes
 * the raw body, and a null response returns null.
 */
package com.flipkart.kloud.config.util;

import com.flipkart.kloud.config.Bucket;
import com.flipkart.kloud.config.BucketMetadata;
import com.flipkart.kloud.config.Change;
import com.flipkart.kloud.config.ErrorRepresentation;
import com.flipkart.kloud.config.error.ConfigServiceException;
import com.flipkart.kloud.config.utils.JSON;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpStatus;

public class Decoder {

    public static Bucket decodeBucket(SimpleHttpClient.SimpleHttpResponse response) throws ConfigServiceException {

        // A null response gives back null rather than throwing, so callers can receive null.
        if (response == null) {
            return null;
        }

        try {
            if (response.getStatus() == HttpStatus.SC_OK) {
                return JSON.decode(response.getBody(), Bucket.class);
            } else {
                // decodeException only builds the exception, so the throw happens here. Its
                // IOException is caught below only if raised by the Bucket decode.
                throw Decoder.decodeException(response.getBody());
            }
        } catch (IOException e) {
            throw new ConfigServiceException(String.format("Unexpected error while trying to decode bucket: %s", response.getBody()), ConfigServiceException.TYPE.SERVER_ERROR, e);
        }
    }

    public static BucketMetadata decodeBucketMetaData(SimpleHttpClient.SimpleHttpResponse response) throws ConfigServiceException {
        if (response == null) {
            return null;
        }

        try {
            // Both 200 and 201 count as success for metadata.
            if (response.getStatus() == HttpStatus.SC_OK || response.getStatus() == HttpStatus.SC_CREATED) {
                return JSON.decode(response.getBody(), BucketMetadata.class);
            } else {
                throw decodeException(response.getBody());
            }
        } catch (IOException e) {
            throw new ConfigServiceException(String.format("Unexpected error while trying to decode bucket metadata: %s", response.getBody()), ConfigServiceException.TYPE.SERVER_ERROR, e);
        }
    }

    /**
     * Returns the exception instead of throwing it, so each caller chooses to throw. If the body
     * is not a readable ErrorRepresentation, the parse IOException is wrapped as a SERVER_ERROR
     * that quotes the body.
     */
    public static ConfigServiceException decodeException(String body) {
        try {
            ErrorRepresentation error = JSON.decode(body, ErrorRepresentation.class);
            return error.getException();
        } catch (IOException e) {
            return new ConfigServiceException(String.format("Unexpected error while trying to decode error: %s", body), ConfigServiceException.TYPE.SERVER_ERROR, e);
        }
    }

    public static List<Change> decodeHistory(SimpleHttpClient.SimpleHttpResponse response) throws ConfigServiceException {

        if (response == null) {
            return null;
        }

        try {
            if (response.getStatus() == HttpStatus.SC_OK) {
                // The body must be a JSON array. Arrays.asList wraps it as a fixed-size list
                // backed by that array, so adding to or removing from the returned list fails.
                return Arrays.asList(JSON.decode(response.getBody(), Change[].class));
            } else {
                throw decodeException(response.getBody());
            }
        } catch (IOException e) {
            throw new ConfigServiceException(String.format("Unexpected error while trying to decode history: %s", response.getBody()), ConfigServiceException.TYPE.SERVER_ERROR, e);
        }
    }
}
