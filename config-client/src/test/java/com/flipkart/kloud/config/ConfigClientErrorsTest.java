/*
 * Checks the read client's errors against a local ConfigServerStub on a port the system picks,
 * with a one-second watch timeout. An unknown bucket must give NotFoundException for both the
 * versioned read and the dynamic read. A malformed name must be refused with BAD_REQUEST.
 */
package com.flipkart.kloud.config;

import com.flipkart.kloud.config.error.ConfigServiceException;
import com.flipkart.kloud.config.error.NotFoundException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.ConfigServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class ConfigClientErrorsTest {
    private static ConfigServerStub server;
    private static ConfigClient client;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 asks the system for a free port; getPort reports the one chosen, and the client
        // is pointed at it.
        server = new ConfigServerStub(0, 1000);
        client = new ConfigClient("localhost", server.getPort(), 1);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void unknownBucketGivesNotFound() {
        assertThrows(NotFoundException.class, () -> client.getBucket("unknown", 1));
        // The dynamic read must fail as well, so no DynamicBucket is handed out for a name that
        // does not exist.
        assertThrows(NotFoundException.class, () -> client.getDynamicBucket("unknown"));
    }

    @Test
    public void badBucketNameIsRefusedBeforeAnyRequest() {
        // Nothing is expected to listen on port 1. Getting BAD_REQUEST rather than an I/O error
        // therefore shows the name was refused before any connection was tried.
        ConfigClient nowhere = new ConfigClient("localhost", 1, 1);
        ConfigServiceException e = assertThrows(ConfigServiceException.class, () -> nowhere.getBucket("bad/name", 1));
        assertEquals(ConfigServiceException.TYPE.BAD_REQUEST, e.getType());
    }
}
