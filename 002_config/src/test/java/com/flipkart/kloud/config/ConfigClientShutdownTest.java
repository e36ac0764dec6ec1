package com.flipkart.kloud.config;

import com.flipkart.kloud.config.util.SimpleHttpClient;
import org.junit.Test;
import stubs.ConfigServerStub;

import static com.flipkart.kloud.config.ConfigClientTest.await;
import static org.junit.Assert.assertThrows;

/** ConfigClient.shutdown() shuts down the executor that every ConfigClient shares: this class runs in a JVM of its own. */
public class ConfigClientShutdownTest {

    @Test
    public void shutdownClosesTheHttpClientAndTheWatchThreads() throws Exception {
        ConfigServerStub server = new ConfigServerStub(0, 1000);
        try {
            new ConfigServiceWriteClient(new SimpleHttpClient("localhost", server.getPort(), "user", "password"), 1).createBucket("closing");
            ConfigClient client = new ConfigClient("localhost", server.getPort(), 1);
            client.getDynamicBucket("closing");
            client.shutdown();
            assertThrows(IllegalStateException.class, () -> client.getDynamicBucket("other"));
            await(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(thread -> thread.getName().equals("ConfigWatchThread")));
        } finally {
            server.stop();
        }
    }
}
