/*
 * Sends create, read, update and delete requests for configuration buckets and their keys to an
 * HTTP service, and reads a bucket's change history. Every public method follows the same path: it
 * builds a URI from the host and port held by the SimpleHttpClient plus a path starting with "/v"
 * and the API version, makes one HTTP call, and hands the response to Decoder. Decoder turns the
 * response into a result object or a ConfigServiceException. A ConfigServiceException is logged
 * and rethrown, while an IOException from the transport passes through without logging. Key
 * updates and key deletes send the caller's bucket version in the X-Config-Bucket-Version header.
 */
package com.flipkart.kloud.config;

import com.flipkart.kloud.config.error.ConfigServiceException;
import com.flipkart.kloud.config.util.Decoder;
import com.flipkart.kloud.config.util.SimpleHttpClient;
import com.flipkart.kloud.config.utils.JSON;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigServiceWriteClient {
    private static final Logger logger = LoggerFactory.getLogger(ConfigServiceWriteClient.class);
    private SimpleHttpClient client;
    /**
     * Inserted after "/v" in every path, so 1 gives "/v1/buckets/orders".
     */
    private int apiVersion;

    public ConfigServiceWriteClient(SimpleHttpClient client, int apiVersion) {
        this.client = client;
        this.apiVersion = apiVersion;
    }

    /**
     * Supplies a default commit message, so bucket "orders" is created with the message "Create
     * bucket orders".
     */
    public BucketMetadata createBucket(String bucketName) throws ConfigServiceException, IOException {
        return createBucket(bucketName, String.format("Create bucket %s", bucketName));
    }

    public BucketMetadata createBucket(String bucketName, String message) throws ConfigServiceException, IOException {
        try {
            // The message goes into the query string, where URIBuilder encodes it, while the
            // bucket name becomes part of the path.
            URI uri = buildURI(new URIBuilder()
                    .setScheme("http")
                    .setHost(client.getHost()).setPort(client.getPort())
                    .setPath("/v" + apiVersion + "/buckets/" + bucketName)
                    .addParameter("message", message));

            // The PUT carries no body and no headers. Decoder accepts status 200 or 201 as success
            // and decodes any other status as an error.
            SimpleHttpClient.SimpleHttpResponse response = client.PUT(uri.toString(), null);
            return Decoder.decodeBucketMetaData(response);
        } catch (ConfigServiceException e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }

    public void deleteBucket(String bucketName, String message) throws ConfigServiceException, IOException {
        try {
            URI uri = buildURI(new URIBuilder()
                    .setScheme("http")
                    .setHost(client.getHost()).setPort(client.getPort())
                    .setPath("/v" + apiVersion + "/buckets/" + bucketName)
                    .addParameter("message", message));

            SimpleHttpClient.SimpleHttpResponse response = client.DELETE(uri.toString(), null);

            // Only 204 counts as success here. Any other status has its body parsed as an error
            // representation and thrown, and the catch below logs it.
            if (response.getStatus() != HttpStatus.SC_NO_CONTENT) {
                throw Decoder.decodeException(response.getBody());
            }

        } catch (ConfigServiceException e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }

    public Bucket getBucket(String bucketName) throws ConfigServiceException, IOException {
        try {
            URI uri = buildURI(new URIBuilder()
                    .setScheme("http")
                    .setHost(client.getHost()).setPort(client.getPort())
                    .setPath("/v" + apiVersion + "/buckets/" + bucketName));

            SimpleHttpClient.SimpleHttpResponse response = client.GET(uri.toString(), null);

            // Only status 200 yields a Bucket, and every other status becomes a thrown
            // ConfigServiceException.
            return Decoder.decodeBucket(response);
        } catch (ConfigServiceException e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * The map is sent as a JSON request body. sourceVersion is sent as a header so the request
     * states which bucket version the changes were based on.
     */
    public BucketMetadata updateKeys(String bucketName, Map<String, Object> keys, int sourceVersion, String message) throws ConfigServiceException, IOException {
        try {
            URI uri = buildURI(new URIBuilder()
                    .setScheme("http")
                    .setHost(client.getHost()).setPort(client.getPort())
                    .setPath("/v" + apiVersion + "/buckets/" + bucketName + "/keys")
                    .addParameter("message", message));

            // An anonymous HashMap subclass fills the map in an instance initializer, which reads
            // the sourceVersion parameter captured from the enclosing method.
            Map<String, String> headers = new HashMap<String, String>() {
                {
                    put("X-Config-Bucket-Version", String.valueOf(sourceVersion));
                    put("Content-Type", "application/json");
                }
            };

            SimpleHttpClient.SimpleHttpResponse response = client.POST(uri.toString(), JSON.encode(keys), headers);
            return Decoder.decodeBucketMetaData(response);
        } catch (ConfigServiceException e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * The key is appended as the path segment after "/keys/". The version header is sent without a
     * body, and the result is decoded like a key update.
     */
    public BucketMetadata deleteKey(String bucketName, String key, int sourceVersion, String message) throws ConfigServiceException, IOException {
        try {
            URI uri = buildURI(new URIBuilder()
                    .setScheme("http")
                    .setHost(client.getHost()).setPort(client.getPort())
                    .setPath("/v" + apiVersion + "/buckets/" + bucketName + "/keys/" + key)
                    .addParameter("message", message));


            Map<String, String> headers = new HashMap<String, String>() {
                {
                    put("X-Config-Bucket-Version", String.valueOf(sourceVersion));
                }
            };

            SimpleHttpClient.SimpleHttpResponse response = client.DELETE(uri.toString(), headers);
            return Decoder.decodeBucketMetaData(response);
        } catch (ConfigServiceException e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * limit travels as a query parameter, so 10 gives "/v1/history/orders?limit=10". The decoded
     * JSON array comes back as a list of Change.
     */
    public List<Change> getHistory(String bucketName, int limit) throws ConfigServiceException, IOException {
        try {
            URI uri = buildURI(new URIBuilder()
                    .setScheme("http")
                    .setHost(client.getHost()).setPort(client.getPort())
                    .setPath("/v" + apiVersion + "/history/" + bucketName)
                    .addParameter("limit", String.valueOf(limit)));

            SimpleHttpClient.SimpleHttpResponse response = client.GET(uri.toString(), null);
            return Decoder.decodeHistory(response);
        } catch (ConfigServiceException e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Turns the checked URISyntaxException into an unchecked IllegalArgumentException, so the
     * public methods declare only ConfigServiceException and IOException.
     */
    private URI buildURI(URIBuilder builder) {

        try {
            return builder.build();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Bad bucket name", e);
        }
    }
}
