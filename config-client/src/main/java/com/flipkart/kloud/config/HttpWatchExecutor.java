/*
 * Runs on the watch pool and consumes one long-poll watch response for a DynamicBucket, then
 * re-arms the watch through HttpClient.watchBucket. The body decides the outcome. A bucket updates
 * the DynamicBucket, while an error body is decoded into an exception whose type chooses between
 * re-arming, marking the bucket disconnected, deleting it or stopping. The response is closed only
 * after any next watch has been started.
 */
package com.flipkart.kloud.config;

import com.flipkart.kloud.config.error.BucketDeletedException;
import com.flipkart.kloud.config.error.ConfigServiceException;
import com.flipkart.kloud.config.error.NotFoundException;
import com.flipkart.kloud.config.error.StaleServerException;
import com.flipkart.kloud.config.error.WatchTimeoutException;
import com.flipkart.kloud.config.utils.JSON;

import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpWatchExecutor implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(HttpWatchExecutor.class);

    private CloseableHttpResponse response;
    private HttpClient client;
    private DynamicBucket bucket;

    public HttpWatchExecutor(CloseableHttpResponse response, HttpClient client, DynamicBucket bucket) {
        this.response = response;
        this.client = client;
        this.bucket = bucket;
    }

    public void run() {
        try {
            logger.debug(String.format("WATCH_BUCKET %s", bucket.getName()));
            try {
                // Reads the body to its end, which for a watch waits until the server answers.
                String entity = EntityUtils.toString(response.getEntity());
                // An empty body yields null, which is passed to updateBucket as is.
                Bucket newBucket = parseResponse(bucket.getName(), entity);
                logger.debug(String.format("WATCH_RESPONSE UPDATED %s %d", bucket.getName(), bucket.getVersion()));
                bucket.updateBucket(newBucket);
                watchAgain();
            } catch (WatchTimeoutException e) {
                logger.debug(String.format("WATCH_RESPONSE TIMEOUT %s", bucket.getName()));
                watchAgain();
            } catch (StaleServerException e) {
                logger.debug(String.format("WATCH_RESPONSE STALE %s", bucket.getName()));
                bucket.disconnected(e);
                watchAgain();
            } catch (BucketDeletedException e) {
                logger.debug(String.format("WATCH_RESPONSE DELETED %s", bucket.getName()));
                bucket.deleteBucket();
            } catch (NotFoundException e) {
                logger.debug(String.format("WATCH_RESPONSE BUCKET_NOT_FOUND %s", bucket.getName()));
                bucket.disconnected(e);
            } catch (Exception e) {
                logger.error(String.format("WATCH_RESPONSE FAILED %s %s", bucket.getName(), e.getMessage()), e);
                bucket.disconnected(e);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    logger.error("Sleep interrupted!", ex);
                    Thread.currentThread().interrupt();
                }
                watchAgain();
            }
        } catch (Exception e) {
            logger.error(String.format("Exception during watch callbacks for bucket %s", bucket.getName()), e);
            watchAgain();
        } finally {
            // The next watch already holds its own response, so only this one is closed.
            client.closeSafely(response);
        }
    }

    /**
     * Retries watchBucket on the current pool thread until it succeeds or the client is shut down.
     * An I/O failure waits one second inside watchBucket and one more here, so attempts are about
     * two seconds apart.
     */
    private void watchAgain() {
        while (!client.isShutdown()) {
            try {
                client.watchBucket(bucket);
                break;
            } catch (Exception e) {
                bucket.disconnected(e);
                logger.error(String.format("Error while reseting a watch on %s", bucket.getName()), e);
                // Rejection means the executor was shut down, so retrying cannot succeed.
                if (e instanceof RejectedExecutionException) {
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    logger.error("Sleep interrupted!");
                    Thread.currentThread().interrupt();
                    // Restores the interrupt and gives up rather than loop without sleeping.
                    break;
                }
            }
        }
    }

    /**
     * A body that is not a Bucket is read as an error description, and the exception it yields is
     * thrown for run to act on.
     */
    private Bucket parseResponse(String name, String entity) throws IOException, ConfigServiceException {
        if (entity != null && !entity.isEmpty()) {
            try {
                return JSON.decode(entity, Bucket.class);
            } catch (IOException e) {
                throw parseException(name, entity);
            }
        }

        return null;
    }

    private ConfigServiceException parseException(String name, String entity) {
        try {
            ErrorRepresentation error = JSON.decode(entity, ErrorRepresentation.class);
            return error.getException();
        } catch (IOException e) {
            logger.error(String.format("Failed parsing error response for bucket %s: %s", name, entity), e);
            return new ConfigServiceException(String.format("Unexpected error while trying to fetch bucket %s: %s", name, entity), ConfigServiceException.TYPE.SERVER_ERROR, e);
        }
    }

}
