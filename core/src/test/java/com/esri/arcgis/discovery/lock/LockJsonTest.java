/*
 * Checks that Lock.fromJSON builds the subclass named under Lock.TYPE, that a DistributedLock read
 * from JSON writes the same JSON text back, and that an unknown type name gives null rather than
 * an exception.
 */
package com.esri.arcgis.discovery.lock;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.lock.distributed.DistributedLock;
import org.junit.jupiter.api.Test;

class LockJsonTest {

    @Test
    void fromJsonDispatchesOnTypeAndRoundTrips() {
        JSONObject json = new JSONObject();
        json.put(Lock.TYPE, DistributedLock.class.getName());
        json.put("name", "res");
        json.put("refCount", 2);
        Lock lock = Lock.fromJSON(json);
        assertInstanceOf(DistributedLock.class, lock);
        assertEquals(json.toString(), Lock.fromJSON(lock.toJSON()).toJSON().toString());

        json.put(Lock.TYPE, "other");
        assertNull(Lock.fromJSON(json));
    }
}
