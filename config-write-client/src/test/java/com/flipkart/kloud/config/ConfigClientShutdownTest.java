/*
 * Checks that ConfigClient.shutdown stops only that client. Its later requests throw
 * IllegalStateException and its watch threads end, while another client on the same server keeps
 * following the same bucket.
 */
package com.flipkart.kloud.config;

import com.flipkart.kloud.config.util.SimpleHttpClient;
import org.junit.Test;
import stubs.ConfigServerStub;

import static com.flipkart.kloud.config.ConfigClientTest.await;
import static com.flipkart.kloud.config.ConfigServiceWriteClientTest.keys;
import static org.junit.Assert.assertThrows;

/** Looks for watch threads left in the whole JVM: this class runs in a JVM of its own. */
public class ConfigClientShutdownTest {

    @Test
    public void shutdownClosesTheHttpClientAndTheWatchThreads() throws Exception {
        ConfigServerStub server = new ConfigServerStub(0, 1000);
        try {
            // The bucket must exist before getDynamicBucket, which otherwise fails with
            // NotFoundException.
            new ConfigServiceWriteClient(new SimpleHttpClient("localhost", server.getPort(), "user", "password"), 1).createBucket("closing");
            ConfigClient client = new ConfigClient("localhost", server.getPort(), 1);
            client.getDynamicBucket("closing");
            client.shutdown();
            // The name "other" was never created, so the expected IllegalStateException can only
            // come from the client being shut down.
            assertThrows(IllegalStateException.class, () -> client.getDynamicBucket("other"));
            // Polls for up to five seconds until no thread named ConfigWatchThread remains
            // anywhere in the JVM; await fails the test if one is still running.
            await(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(thread -> thread.getName().equals("ConfigWatchThread")));
        } finally {
            server.stop();
        }
    }

    @Test
    public void shutdownLeavesOtherClientsWatching() throws Exception {
        ConfigServerStub server = new ConfigServerStub(0, 1000);
        try {
            ConfigServiceWriteClient writer = new ConfigServiceWriteClient(new SimpleHttpClient("localhost", server.getPort(), "user", "password"), 1);
            writer.createBucket("shared");
            ConfigClient closed = new ConfigClient("localhost", server.getPort(), 1);
            ConfigClient open = new ConfigClient("localhost", server.getPort(), 1);
            DynamicBucket live = open.getDynamicBucket("shared");
            // Shuts down only the client that holds no dynamic bucket, then writes through the
            // writer to see that the open client's watch still works.
            closed.shutdown();
            writer.updateKeys("shared", keys("timeout", 30), 1, "Set timeout");
            writer.updateKeys("shared", keys("timeout", 60), 2, "Raise timeout");
            // Create gives version 1 and each update adds one, so the two updates should bring the
            // open client's bucket to version 3.
            await(() -> live.getVersion() == 3);
            open.shutdown();
        } finally {
            server.stop();
        }
    }
}
