/*
 * Exercises the read client against a local ConfigServerStub with a 200 ms watch timeout, using
 * the write client to make changes. Fixed-version reads come from a cache. A dynamic bucket
 * follows each later version, lives through watch timeouts and notices deletion. Its watch stops
 * when its executor is shut down or interrupted. The server and client are shared, so each test
 * uses a bucket name of its own.
 */
package com.flipkart.kloud.config;

import com.flipkart.kloud.config.util.SimpleHttpClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.ConfigServerStub;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static com.flipkart.kloud.config.ConfigServiceWriteClientTest.keys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ConfigClientTest {
    /**
     * Kept short so the patience test can outlast several watch timeouts within a fraction of a
     * second.
     */
    static final int WATCH_TIMEOUT_MILLIS = 200;
    private static ConfigServerStub server;
    private static ConfigServiceWriteClient writer;
    private static ConfigClient client;

    @BeforeClass
    public static void start() throws Exception {
        server = new ConfigServerStub(0, WATCH_TIMEOUT_MILLIS);
        writer = new ConfigServiceWriteClient(new SimpleHttpClient("localhost", server.getPort(), "user", "password"), 1);
        client = new ConfigClient("localhost", server.getPort(), 1);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Polls every 20 ms until the condition holds and fails with "timed out" once five seconds
     * have passed. The condition is checked first, so one that is already true returns at once
     * without sleeping.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    @Test
    public void getBucketGivesTheVersionAskedForFromTheCacheAfterTheFirstCall() throws Exception {
        writer.createBucket("fixed");
        writer.updateKeys("fixed", keys("timeout", 30), 1, "Set timeout");
        writer.updateKeys("fixed", keys("timeout", 60), 2, "Raise timeout");
        // Asks for version 2, the state after the first update, so its keys must show timeout 30,
        // not the later 60.
        Bucket bucket = client.getBucket("fixed", 2);
        assertEquals("fixed", bucket.getName());
        assertEquals(2, bucket.getVersion());
        assertEquals(keys("timeout", 30), bucket.getKeys());
        // assertSame shows the second call for the same name and version returns the very same
        // object, not a fresh fetch.
        assertSame(bucket, client.getBucket("fixed", 2));
    }

    @Test
    public void dynamicBucketTakesEveryLaterVersion() throws Exception {
        writer.createBucket("live");
        writer.updateKeys("live", keys("timeout", 30), 1, "Set timeout");
        DynamicBucket live = client.getDynamicBucket("live");
        // Create gives version 1 and one update makes 2, so the first fetch of the dynamic bucket
        // starts at 2.
        assertEquals(2, live.getVersion());
        // The same object comes back for the same name, so one watch serves every caller.
        assertSame(live, client.getDynamicBucket("live"));
        writer.updateKeys("live", keys("timeout", 60), 2, "Raise timeout");
        // The new version arrives through the watch, not through this thread, so the test polls
        // instead of reading at once.
        await(() -> live.getVersion() == 3);
        assertEquals(keys("timeout", 60), live.getKeys());
        writer.updateKeys("live", keys("timeout", 90), 3, "Raise timeout again");
        await(() -> live.getVersion() == 4);
        // Two updates in a row both arrive, and the bucket still reports a connection afterwards.
        assertTrue(live.isConnected());
    }

    @Test
    public void dynamicBucketOutlivesAWatchTimeout() throws Exception {
        writer.createBucket("patient");
        DynamicBucket live = client.getDynamicBucket("patient");
        // Sleeps for three watch timeouts so at least one watch ends with no change before the
        // update is made. The update must still reach the bucket after that.
        Thread.sleep(3 * WATCH_TIMEOUT_MILLIS);
        writer.updateKeys("patient", keys("timeout", 30), 1, "Set timeout");
        await(() -> live.getVersion() == 2);
    }

    @Test
    public void deletedBucketMarksItsDynamicBucketDeleted() throws Exception {
        writer.createBucket("doomed");
        DynamicBucket live = client.getDynamicBucket("doomed");
        writer.deleteBucket("doomed", "Delete");
        // Deleting the bucket must reach the dynamic bucket through its watch and set its deleted
        // flag.
        await(live::isDeleted);
    }

    @Test
    public void watchEndsOnceItsExecutorIsShutDown() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Builds the client on an HttpClient given its own executor, so the test can shut that
        // executor down and see whether the watch task lets it finish.
        ConfigClient own = new ConfigClient(new HttpClient("localhost", server.getPort(), 1, 5000, executor), 50);
        writer.createBucket("orphaned");
        own.getDynamicBucket("orphaned");
        executor.shutdown();
        // awaitTermination returns false if a watch task is still running after five seconds, and
        // that fails the test.
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    public void watchRetriesEndWhenTheirThreadIsInterrupted() throws Exception {
        // A separate server, so stopping it does not affect the shared server used by the other
        // tests.
        ConfigServerStub gone = new ConfigServerStub(0, WATCH_TIMEOUT_MILLIS);
        new ConfigServiceWriteClient(new SimpleHttpClient("localhost", gone.getPort(), "user", "password"), 1).createBucket("gone");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        DynamicBucket live = new ConfigClient(new HttpClient("localhost", gone.getPort(), 1, 5000, executor), 50).getDynamicBucket("gone");
        gone.stop();
        // Once the server is gone, the watch's next request fails and the bucket reports
        // disconnected. The test expects the watch to keep retrying until shutdownNow interrupts
        // its thread, after which the executor must terminate.
        await(() -> !live.isConnected());
        executor.shutdownNow();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
    }
}
