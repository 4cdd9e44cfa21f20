package com.esri.arcgis.discovery.statistics;

import java.util.concurrent.TimeUnit;

/*
 * Tells when the next run of a periodic task is due.
 */
public class IntervalTracker {
	private long intervalMillis = 0;
	private long nextIntervalTime = 0;

	public void setInterval(long interval, TimeUnit unit) {
		intervalMillis = unit.toMillis(interval);
		nextIntervalTime = System.currentTimeMillis() + intervalMillis;
	}

	public long getNextIntervalTime() {
		return nextIntervalTime;
	}

	/*
	 * Moves the due time one interval past now.
	 */
	public void advanceIntervalTime() {
		nextIntervalTime = System.currentTimeMillis() + intervalMillis;
	}
}
