/*
 * Checks the write client against a local ConfigServerStub: creating buckets, reading the latest
 * version, merging and deleting keys, listing history and deleting buckets. Each write names the
 * version it starts from. A bucket starts at 1, and each successful write produces the next
 * version. Every test uses a bucket name of its own because the server is shared.
 */
package com.flipkart.kloud.config;

import com.flipkart.kloud.config.error.ConfigServiceException;
import com.flipkart.kloud.config.error.NotFoundException;
import com.flipkart.kloud.config.util.SimpleHttpClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.ConfigServerStub;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ConfigServiceWriteClientTest {
    private static ConfigServerStub server;
    private static ConfigServiceWriteClient writer;

    @BeforeClass
    public static void start() throws Exception {
        server = new ConfigServerStub(0, 1000);
        writer = new ConfigServiceWriteClient(new SimpleHttpClient("localhost", server.getPort(), "user", "password"), 1);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Builds a one-entry immutable map. These tests and the read-client tests use it both to write
     * keys and to compare them.
     */
    static Map<String, Object> keys(String key, Object value) {
        return Collections.singletonMap(key, value);
    }

    @Test
    public void createBucketStartsAtVersionOneWithNoKeys() throws Exception {
        BucketMetadata created = writer.createBucket("created");
        assertEquals("created", created.getName());
        assertEquals(1, created.getVersion());
        // A new bucket's key map must be empty, not absent.
        assertTrue(writer.getBucket("created").getKeys().isEmpty());
    }

    @Test
    public void getBucketGivesTheLatestVersion() throws Exception {
        // The overload with a message still starts at version 1, so one update leaves the bucket
        // at 2 with the written key.
        writer.createBucket("latest", "Create");
        writer.updateKeys("latest", keys("timeout", 30), 1, "Set timeout");
        Bucket bucket = writer.getBucket("latest");
        assertEquals(2, bucket.getVersion());
        assertEquals(keys("timeout", 30), bucket.getKeys());
    }

    @Test
    public void updateKeysMergesIntoTheNextVersion() throws Exception {
        writer.createBucket("merged");
        writer.updateKeys("merged", keys("timeout", 30), 1, "Set timeout");
        // Writes from version 2 to make 3. The key not named in this update, timeout, must carry
        // over from the previous version.
        BucketMetadata updated = writer.updateKeys("merged", keys("mode", "fast"), 2, "Set mode");
        assertEquals(3, updated.getVersion());
        Map<String, Object> merged = writer.getBucket("merged").getKeys();
        // The value comes back from JSON as an Integer, so it equals the boxed int 30.
        assertEquals(30, merged.get("timeout"));
        assertEquals("fast", merged.get("mode"));
    }

    @Test
    public void updateKeysKeepsTextOutsideLatin1() throws Exception {
        writer.createBucket("greeting");
        // Uses characters outside Latin-1 to check that they come back unchanged after being
        // written and read.
        writer.updateKeys("greeting", keys("hello", "\u3053\u3093\u306b\u3061\u306f"), 1, "Set greeting");
        assertEquals(keys("hello", "\u3053\u3093\u306b\u3061\u306f"), writer.getBucket("greeting").getKeys());
    }

    @Test
    public void deleteKeyRemovesTheKey() throws Exception {
        writer.createBucket("unkeyed");
        writer.updateKeys("unkeyed", keys("timeout", 30), 1, "Set timeout");
        // Deleting a key is also a versioned write, so it starts from 2, produces 3 and leaves no
        // keys.
        assertEquals(3, writer.deleteKey("unkeyed", "timeout", 2, "Drop timeout").getVersion());
        assertTrue(writer.getBucket("unkeyed").getKeys().isEmpty());
    }

    @Test
    public void historyListsNewestFirstUpToTheLimit() throws Exception {
        writer.createBucket("history", "Create");
        writer.updateKeys("history", keys("timeout", 30), 1, "Set timeout");
        writer.updateKeys("history", keys("timeout", 60), 2, "Raise timeout");
        // Three versions exist (the create and two updates). A limit of 2 returns only versions 3
        // and 2, newest first, each with its own message.
        List<Change> changes = writer.getHistory("history", 2);
        assertEquals(2, changes.size());
        assertEquals(3, changes.get(0).getVersion());
        assertEquals("Raise timeout", changes.get(0).getMessage());
        assertEquals("Set timeout", changes.get(1).getMessage());
    }

    @Test
    public void deletedBucketIsNotFound() throws Exception {
        writer.createBucket("deleted");
        writer.deleteBucket("deleted", "Delete");
        assertThrows(NotFoundException.class, () -> writer.getBucket("deleted"));
        // A second delete of the same bucket is refused as not found rather than ignored.
        assertThrows(NotFoundException.class, () -> writer.deleteBucket("deleted", "Delete again"));
    }

    @Test
    public void writeFromAStaleVersionIsRefused() throws Exception {
        writer.createBucket("stale");
        writer.updateKeys("stale", keys("timeout", 30), 1, "Set timeout");
        // The bucket is already at 2, so a write that names version 1 must fail with CONFLICT.
        ConfigServiceException e = assertThrows(ConfigServiceException.class, () -> writer.updateKeys("stale", keys("timeout", 60), 1, "Raise timeout"));
        assertEquals(ConfigServiceException.TYPE.CONFLICT, e.getType());
        // Deleting a key is checked the same way as updating keys: starting from an old version
        // gives CONFLICT.
        e = assertThrows(ConfigServiceException.class, () -> writer.deleteKey("stale", "timeout", 1, "Drop timeout"));
        assertEquals(ConfigServiceException.TYPE.CONFLICT, e.getType());
    }
}
