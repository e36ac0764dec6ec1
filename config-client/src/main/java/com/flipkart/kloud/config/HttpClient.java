/*
 * Talks to the configuration service over HTTP with Apache HttpClient. One-shot GETs return a
 * decoded Bucket, while watchBucket opens a long-poll request and hands the open response to an
 * HttpWatchExecutor on the shared executor. Every request goes through fetchBucket, which builds
 * the URI, adds client identity headers and turns a non-200 reply into a ConfigServiceException
 * decoded from the body. The volatile shutdown flag, set by shutdown, is what watch tasks check to
 * stop re-arming.
 */
package com.flipkart.kloud.config;

import com.flipkart.kloud.config.error.ConfigServiceException;
import com.flipkart.kloud.config.utils.JSON;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClient implements BucketAPI {
    /**
     * Caps both total and per-route pooled connections at twenty.
     */
    private static int DEFAULT_CONNECTIONS = 20;
    private static final Logger logger = LoggerFactory.getLogger(HttpClient.class);
    private final String host;
    private final int port;
    private final int apiVersion;
    private final int connectTimeout;
    private String clientIpv4 = "UNKNOWN";
    private String clientHost = "UNKNOWN";
    private final CloseableHttpClient client;
    private ExecutorService executorService;
    /**
     * Volatile because watch threads read it while another thread sets it.
     */
    private volatile boolean shutdown;

    public HttpClient(String host, int port, int apiVersion, int connectTimeout, ExecutorService executorService) {
        this.host = host;
        this.port = port;
        this.apiVersion = apiVersion;
        this.connectTimeout = connectTimeout;
        this.executorService = executorService;

        PoolingHttpClientConnectionManager connmgr = new PoolingHttpClientConnectionManager();
        connmgr.setDefaultSocketConfig(SocketConfig.custom().setSoKeepAlive(true).build());
        connmgr.setMaxTotal(DEFAULT_CONNECTIONS);
        connmgr.setDefaultMaxPerRoute(DEFAULT_CONNECTIONS);
        this.client = HttpClients.custom()
                .setConnectionManager(connmgr)
                .build();

        // A failed local host lookup is only logged, and both identity headers then stay
        // "UNKNOWN".
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            this.clientIpv4 = localhost.getHostAddress();
            this.clientHost = localhost.getCanonicalHostName();
        } catch (Exception e) {
            logger.error("Failed to fetch IPv4 of the local host", e);
        }
    }

    /**
     * Takes a prebuilt client and skips the local host lookup, so the identity headers are always
     * sent as "UNKNOWN".
     */
    public HttpClient(String host, int port, int apiVersion, int connectTimeout, CloseableHttpClient client, ExecutorService executorService) {
        this.host = host;
        this.port = port;
        this.apiVersion = apiVersion;
        this.connectTimeout = connectTimeout;
        this.client = client;
        this.executorService = executorService;
    }

    public Bucket fetchBucketLatest(String name) throws IOException, ConfigServiceException {
        CloseableHttpResponse resp = null;
        try {
            // A source version of -1 sends no version header, and a requested version of 0 adds no
            // version parameter, so the server returns its latest bucket.
            resp = fetchBucket(name, false, -1, 0);
            return parseGetBucketResponse(name, resp);
        } finally {
            closeSafely(resp);
        }
    }

    public Bucket fetchBucketVersion(String name, int requestedVersion) throws IOException, ConfigServiceException {
        CloseableHttpResponse resp = null;
        try {
            // Source version 0 sends no version header; a requestedVersion above zero becomes the
            // version query parameter.
            resp = fetchBucket(name, false, 0, requestedVersion);
            return parseGetBucketResponse(name, resp);
        } finally {
            closeSafely(resp);
        }
    }

    public void watchBucket(DynamicBucket dynamicBucket) throws ConfigServiceException {
        CloseableHttpResponse resp;
        try {
            // Passes the dynamic bucket's current version as the source version, which is sent as
            // X-Config-Bucket-Version when above zero.
            resp = fetchBucket(dynamicBucket.getName(), true, dynamicBucket.getVersion(), 0);
            // The bucket is marked connected as soon as the server answers 200, before the body
            // arrives.
            dynamicBucket.connected();
            try {
                // From here the watch task owns the response and closes it when done.
                executorService.execute(new HttpWatchExecutor(resp, this, dynamicBucket));
            } catch (RejectedExecutionException e) {
                closeSafely(resp);
                throw e;
            }
        } catch (IOException e) {
            // backing off for some time
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                logger.info("Sleep interrupted");
                Thread.currentThread().interrupt();
            }
            throw new ConfigServiceException("Something went wrong. " + e.getClass().getSimpleName() + ": " + e.getMessage(), ConfigServiceException.TYPE.SERVER_ERROR);
        }
    }

    public void shutdown() {
        // The flag is set before closing, so loops checking isShutdown stop even if close fails.
        shutdown = true;
        try {
            client.close();
        } catch (IOException e) {
            logger.error("Failed to close HTTP client", e);
        }
    }

    boolean isShutdown() {
        return shutdown;
    }

    protected CloseableHttpResponse fetchBucket(String name, boolean watch, int sourceVersion, int requestedVersion) throws IOException, ConfigServiceException {
        Bucket.validateName(name);
        URI uri = bucketUri(name, watch, requestedVersion);
        HttpGet request = new HttpGet(uri);
        request.addHeader("X-Client-IPv4", clientIpv4);
        request.addHeader("X-Client-Hostname", clientHost);
        // Only the connect timeout is set here; the read timeout is left to the client's defaults.
        request.setConfig(RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .build());
        if (sourceVersion > 0) {
            request.addHeader("X-Config-Bucket-Version", String.valueOf(sourceVersion));
        }
        CloseableHttpResponse resp = client.execute(request);
        if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            return resp;
        } else {
            // The error body is read as text and decoded into the exception that is thrown.
            throw parseError(name, EntityUtils.toString(resp.getEntity()));
        }
    }

    /**
     * Reads the whole body as text; a body that does not decode as a Bucket becomes a SERVER_ERROR
     * exception carrying the raw body in its message.
     */
    private Bucket parseGetBucketResponse(String name, CloseableHttpResponse response) throws IOException, ConfigServiceException {
        String entity = EntityUtils.toString(response.getEntity());
        try {
            return JSON.decode(entity, Bucket.class);
        } catch (IOException e) {
            logger.error(String.format("Failed parsing bucket response for bucket %s: %s", name, entity), e);
            throw new ConfigServiceException(String.format("Unexpected error while trying to fetch bucket %s: %s", name, entity), ConfigServiceException.TYPE.SERVER_ERROR, e);
        }
    }

    private ConfigServiceException parseError(String name, String entity) {
        try {
            ErrorRepresentation error = JSON.decode(entity, ErrorRepresentation.class);
            // The decoded error description supplies the exception to throw; an undecodable body
            // falls back to a SERVER_ERROR.
            return error.getException();
        } catch (IOException e) {
            logger.error(String.format("Failed parsing error response for bucket %s: %s", name, entity), e);
            return new ConfigServiceException(String.format("Unexpected error while trying to fetch bucket %s: %s", name, entity), ConfigServiceException.TYPE.SERVER_ERROR, e);
        }
    }

    /**
     * Failures on close are logged, not thrown, so a close inside a finally block never replaces
     * an exception already in flight.
     */
    protected void closeSafely(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                logger.error(String.format("Error while closing closeable [%s - %s]", closeable.getClass(), closeable.toString()), e);
            }
        }
    }

    private URI bucketUri(String name, boolean watch, int version) {
        try {
            URIBuilder builder = new URIBuilder()
                    .setScheme("http")
                    .setHost(host)
                    .setPort(port)
                    .setPath("/v" + apiVersion + "/buckets/" + name);
            if (watch) {
                builder.addParameter("watch", "true");
            }
            if (version > 0) {
                builder.addParameter("version", String.valueOf(version));
            }
            return builder.build();
        } catch (URISyntaxException e) {
            // The checked URISyntaxException is rethrown unchecked, naming the bucket.
            throw new IllegalArgumentException(String.format("Invalid uri to fetch bucket: %s", name), e);
        }
    }
}
