package com.esri.arcgis.discovery.lock.distributed;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.lock.Lock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * A lock held on a named resource shared by several machines, known by its name and reference count.
 */
public class DistributedLock extends Lock {
	private static final String NAME = "name", COUNT = "refCount";

	private final String name;
	private final AtomicInteger refCount;
	private final List<Lock> associatedLocks = new ArrayList<Lock>();

	private DistributedLock(String name, int refCount) {
		this.name = name;
		this.refCount = new AtomicInteger(refCount);
	}

	public static DistributedLock fromJSON(JSONObject json) {
		return new DistributedLock(json.getString(NAME), json.getInt(COUNT));
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put(TYPE, DistributedLock.class.getName());
		json.put(NAME, name);
		json.put(COUNT, refCount.intValue());
		return json;
	}

	@Override
	public void addAssociatedLock(Lock lock) {
		associatedLocks.add(lock);
	}

	@Override
	public int addRef() {
		for (Lock lock : associatedLocks)
			lock.addRef();
		return refCount.incrementAndGet();
	}

	@Override
	public int release() {
		for (Lock lock : associatedLocks)
			lock.release();
		return refCount.decrementAndGet();
	}
}
