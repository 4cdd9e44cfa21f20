/*
 * Covers the time helpers. ExpiringMap removes entries after their expiry and hands each removed
 * value to a listener. Stopwatch stores and averages elapsed times, and TimeSpan is an inclusive
 * start-to-end range that splits into parts. The map tests poll with awaitPurge rather than
 * sleeping a fixed time, and shut the map down in finally.
 */
package com.esri.arcgis.discovery.util;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.CommonLogCode;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;

class UtilitiesTimeTest {

    @Test
    void expiringMapPurgesAndTellsItsListener() throws Exception {
        CopyOnWriteArrayList<Integer> purged = new CopyOnWriteArrayList<>();
        // Expiry of 100; the listener receives each value the map purges.
        ExpiringMap<String, Integer> map = new ExpiringMap<>(100, purged::add);
        try {
            map.put("a", 1);
            assertEquals(1, map.get("a"));
            awaitPurge(purged);
            assertTrue(map.isEmpty());
            assertEquals(List.of(1), purged);
        } finally {
            map.shutdown();
        }
        // Once shut down, the map refuses new entries.
        assertThrows(IllegalStateException.class, () -> map.put("b", 2));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new ExpiringMap<String, String>(-1, null));
        assertEquals(CommonLogCode.EXP_TIME_POS_MSG.message(), e.getMessage());
    }

    @Test
    void clearEmptiesTheMapAndKeepsPurging() throws Exception {
        CopyOnWriteArrayList<Integer> purged = new CopyOnWriteArrayList<>();
        ExpiringMap<String, Integer> map = new ExpiringMap<>(10, 50, purged::add);
        try {
            map.put("a", 1);
            // clear removes "a" before it expires, so only the later "b" ever reaches the
            // listener.
            map.clear();
            assertTrue(map.isEmpty());
            map.put("b", 2);
            awaitPurge(purged);
            assertEquals(List.of(2), purged);
        } finally {
            map.shutdown();
        }
    }

    @Test
    void keyPutAgainStaysUntilItsLatestPutExpires() throws Exception {
        CopyOnWriteArrayList<Integer> purged = new CopyOnWriteArrayList<>();
        ExpiringMap<String, Integer> map = new ExpiringMap<>(1000, purged::add);
        try {
            assertNull(map.put("a", 1));
            Thread.sleep(600);
            // Trace: the first put at 0 ms would expire at 1000, and this put at about 600 moves
            // a's expiry to about 1600. At about 1300 ms a is still present and nothing has been
            // purged.
            assertEquals(1, map.put("a", 2));
            // putIfAbsent returns the value already there and keeps it, as put returns the value
            // it replaced.
            assertEquals(2, map.putIfAbsent("a", 3));
            assertNull(map.putIfAbsent("b", 4));
            // past the first put's expiry, before the second's
            Thread.sleep(700);
            assertEquals(2, map.get("a"));
            assertTrue(purged.isEmpty());
            awaitPurge(purged);
            // a and b were both put at about 600 ms, so they expire together and either may be
            // purged first.
            assertTrue(purged.contains(2) || purged.contains(4));
        } finally {
            map.shutdown();
        }
    }

    /**
     * Polls every 10 ms until the listener has received a value or 2 seconds pass; on timeout it
     * returns quietly and the following asserts fail.
     */
    private static void awaitPurge(List<Integer> purged) throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        while (purged.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    @Test
    void stopwatchStoresAndAveragesElapsedTimes() {
        Stopwatch watch = new Stopwatch();
        assertEquals(0.0, watch.avgOfStoredValues());
        watch.startNano();
        watch.stopNano();
        long elapsed = watch.elapsedTime();
        assertTrue(elapsed >= 0);
        watch.storeElapsedTime("a");
        watch.storeElapsedTime("b");
        // The one elapsed time, stored twice under "a" and "b", averages to itself.
        assertEquals(elapsed, watch.avgOfStoredValues());
        watch.reset();
        // reset clears both the last elapsed time and the stored values.
        assertEquals(0, watch.elapsedTime());
        assertEquals(0.0, watch.avgOfStoredValues());
    }

    @Test
    void timeSpansSplitIntoParts() throws Exception {
        // Bounds given in reverse are swapped, so (100, 0) equals (0, 100).
        TimeSpan span = new TimeSpan(100L, 0L);
        assertEquals(new TimeSpan(0L, 100L), span);
        // 0 to 100 in 4 parts gives 25 each, from 0-25 up to 75-100; 101 parts, more than the
        // length, throws.
        TimeSpan[] parts = span.split(4);
        assertEquals(4, parts.length);
        assertEquals(new TimeSpan(0L, 25L), parts[0]);
        assertEquals(new TimeSpan(75L, 100L), parts[3]);
        assertThrows(Exception.class, () -> span.split(101));
        // 2.5 minutes: the last one-minute part runs past the end
        TimeSpan[] minutes = new TimeSpan(0L, 150_000L).splitByMinutes(1);
        assertEquals(3, minutes.length);
        assertEquals(new TimeSpan(120_000L, 180_000L), minutes[2]);
        assertThrows(Exception.class, () -> span.splitByMinutes(0));
    }

    @Test
    void timeSpanBoundsAreInclusive() {
        TimeSpan span = new TimeSpan(10L, 20L);
        // Both ends are inside, so spans that only touch at 20 still overlap.
        assertTrue(span.includes(10) && span.includes(20));
        assertFalse(span.includes(9) || span.includes(21));
        assertTrue(span.overlaps(new TimeSpan(20L, 30L)) && span.overlaps(new TimeSpan(12L, 15L)));
        assertFalse(span.overlaps(new TimeSpan(21L, 30L)));
        // Null bounds make an open range from 0 to Long.MAX_VALUE.
        TimeSpan open = new TimeSpan(null, null);
        assertEquals(0L, open.startTime());
        assertEquals(Long.MAX_VALUE, open.endTime());
        // size is end minus start: 20 - 10 = 10.
        assertEquals(10L, span.size());
    }
}
