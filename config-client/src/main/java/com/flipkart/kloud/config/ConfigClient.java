/*
 * Serves configuration buckets in two ways: a fixed version is fetched once over HTTP and kept in
 * a size-bounded Guava cache, while a dynamic bucket comes from a DynamicBucketCache and is kept
 * current by watch tasks. The same HttpClient and executor serve both paths, and shutdown stops
 * the client before the pool.
 */
package com.flipkart.kloud.config;

import com.flipkart.kloud.config.error.ConfigServiceException;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigClient {
    private static final Logger logger = LoggerFactory.getLogger(ConfigClient.class);
    /**
     * Twenty daemon threads run the watch tasks, so they never keep the JVM alive; tasks beyond
     * twenty wait in the pool's queue until a thread frees.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(20, new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ConfigWatchThread");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final int DEFAULT_TIMEOUT = 5000;
    private static final int DEFAULT_CACHE_SIZE = 50;

    private final DynamicBucketCache dynamicBuckets;
    private final Cache<String, Bucket> buckets;
    private HttpClient client;

    public ConfigClient(String host, int port, int apiVersion) {
        this(host, port, apiVersion, DEFAULT_TIMEOUT);
    }

    public ConfigClient(String host, int port, int apiVersion, int connectTimeout) {
        // the HttpClient takes this client's own executor, which is set before this body runs
        this(null, DEFAULT_CACHE_SIZE);
        this.client = new HttpClient(host, port, apiVersion, connectTimeout, executor);
    }

    public ConfigClient(HttpClient client, int cacheSize) {
        this.client = client;
        this.dynamicBuckets = new DynamicBucketCache();
        this.buckets = CacheBuilder.newBuilder()
                .maximumSize(cacheSize)
                .build();
    }

    public DynamicBucket getDynamicBucket(String bucketName) throws IOException, ConfigServiceException {
        return dynamicBuckets.getDynamicBucket(bucketName, client, executor);
    }

    public Bucket getBucket(final String bucketName, final int version) throws ConfigServiceException, IOException {
        try {
            String key = cacheKey(bucketName, version);
            // Guava stores only successful loads, so a failed fetch is tried again on the next
            // call; entries beyond cacheSize are evicted.
            return buckets.get(key, new Callable<Bucket>() {
                @Override
                public Bucket call() throws Exception {
                    return client.fetchBucketVersion(bucketName, version);
                }
            });
        } catch (ExecutionException e) {
            if (e.getCause() instanceof ConfigServiceException) {
                logger.error(e.getMessage(), e.getCause());
                throw (ConfigServiceException) e.getCause();
            } else {
                logger.error(e.getMessage(), e.getCause());
                throw (IOException) e.getCause();
            }
        }
    }

    String cacheKey(String bucketName, int version) {
        // Bucket "orders" at version 3 gives the key "orders|3".
        return bucketName + "|" + version;
    }

    public void shutdown() {
        // Closing the client first sets its shutdown flag, so watch loops stop retrying, and the
        // pool then rejects new tasks.
        client.shutdown();
        executor.shutdown();
    }
}
