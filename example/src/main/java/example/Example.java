/*
 * Walks through both clients from the command line against the server whose host and port are its
 * two arguments. It creates a bucket, writes two keys, reads that version and opens a dynamic
 * bucket. It then raises one key and waits for the dynamic bucket to follow, logs the history,
 * deletes the bucket and waits for the dynamic bucket to see the deletion. Finally it shuts the
 * reader down.
 */
package example;

import com.flipkart.kloud.config.Bucket;
import com.flipkart.kloud.config.BucketMetadata;
import com.flipkart.kloud.config.Change;
import com.flipkart.kloud.config.ConfigClient;
import com.flipkart.kloud.config.ConfigServiceWriteClient;
import com.flipkart.kloud.config.DynamicBucket;
import com.flipkart.kloud.config.util.SimpleHttpClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Writes, reads and follows a bucket on the config server at host and port (the stand-in in stubs/). */
public class Example {
    private static final Logger logger = LoggerFactory.getLogger(Example.class);
    private static final String BUCKET = "example";

    public static void main(String[] args) throws Exception {
        // Fewer than two arguments throw ArrayIndexOutOfBoundsException, and a port that is not a
        // number throws NumberFormatException.
        String host = args[0];
        int port = Integer.parseInt(args[1]);
        ConfigServiceWriteClient writer = new ConfigServiceWriteClient(new SimpleHttpClient(host, port, "user", "password"), 1);
        ConfigClient reader = new ConfigClient(host, port, 1);

        BucketMetadata created = writer.createBucket(BUCKET);
        logger.info(String.format("Created bucket %s at version %d", created.getName(), created.getVersion()));
        Map<String, Object> keys = new HashMap<>();
        keys.put("timeout", 30);
        keys.put("mode", "fast");
        // Each write names the version it starts from; the version the create returned is the
        // latest one here.
        BucketMetadata written = writer.updateKeys(BUCKET, keys, created.getVersion(), "Set timeout and mode");
        logger.info(String.format("Wrote keys %s: now at version %d", keys, written.getVersion()));

        Bucket fixed = reader.getBucket(BUCKET, written.getVersion());
        logger.info(String.format("Read version %d: %s", fixed.getVersion(), fixed.getKeys()));
        DynamicBucket live = reader.getDynamicBucket(BUCKET);
        logger.info(String.format("Dynamic bucket at version %d: %s", live.getVersion(), live.getKeys()));

        // Starts from the version the previous write returned. The update only succeeds if no
        // other write has come in between.
        BucketMetadata rewritten = writer.updateKeys(BUCKET, Collections.<String, Object>singletonMap("timeout", 60), written.getVersion(), "Raise timeout");
        logger.info(String.format("Raised timeout: now at version %d", rewritten.getVersion()));
        // The dynamic bucket gets the new version through its watch, so the run polls until it
        // reaches at least the version the write returned.
        await(() -> live.getVersion() >= rewritten.getVersion());
        logger.info(String.format("Dynamic bucket at version %d: %s", live.getVersion(), live.getKeys()));

        for (Change change : writer.getHistory(BUCKET, 10)) {
            logger.info(String.format("History: version %d, %s", change.getVersion(), change.getMessage()));
        }
        writer.deleteBucket(BUCKET, "Done with the example");
        // The deletion reaches the dynamic bucket through its watch as well, so its deleted flag
        // is polled.
        await(live::isDeleted);
        logger.info(String.format("Deleted bucket %s; dynamic bucket deleted: %b", BUCKET, live.isDeleted()));
        // Only the reader is shut down, which ends its watch threads.
        reader.shutdown();
    }

    /**
     * Unlike the tests' await, this one gives up silently after ten seconds, checking every 50 ms.
     * The log line that follows may therefore show a version or deleted flag that never changed.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }
}
