/*
 * Checks TimeBasedLRUCache's two ways of dropping entries: by age after setCacheExpirationTime,
 * and by count beyond the size given to the constructor, with the earliest insertion going first.
 */
package com.esri.arcgis.discovery.security.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class TimeBasedLRUCacheTest {

    @Test
    void entryExpiresAfterTheExpirationTime() throws Exception {
        TimeBasedLRUCache cache = new TimeBasedLRUCache();
        // An expiry of 100, less than the 150 ms sleep, so the entry is gone when it is read
        // again.
        cache.setCacheExpirationTime(100);
        cache.add("token", "value");
        assertEquals("value", cache.get("token"));
        Thread.sleep(150);
        assertNull(cache.get("token"));
    }

    @Test
    void evictsTheEldestInsertedEntryBeyondMaxEntries() {
        TimeBasedLRUCache cache = new TimeBasedLRUCache(2);
        cache.add("a", 1);
        cache.add("b", 2);
        // reading does not refresh an entry: eviction follows insertion order
        cache.get("a");
        // This third add passes the limit of 2 and evicts a, the first one inserted.
        cache.add("c", 3);
        assertNull(cache.get("a"));
        assertEquals(2, cache.get("b"));
        assertEquals(3, cache.get("c"));
    }
}
