/*
 * Collects statistic events into running totals per source and code. addEvent turns a message into
 * a count of 1, getStatistics returns a copy, and every method holds the same lock.
 */
package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.logging.impl.LogMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Sums statistic events per source and code until they are flushed.
 */
public class StatisticsAccumulator {
	private final Map<String, ServiceStatistics> statistics = new LinkedHashMap<String, ServiceStatistics>();

	public synchronized void addEvent(LogMessage message) {
		String elapsed = message.getElapsed();
		// A missing or empty elapsed value counts as 0, and any other non-numeric text throws
		// NumberFormatException.
		double time = elapsed == null || elapsed.isEmpty() ? 0 : Double.parseDouble(elapsed);
		addStats(new ServiceStatistics(message.getSource(), message.getCode(), 1, time));
	}

	public synchronized void addStats(ServiceStatistics stats) {
		String key = stats.getSource() + '\n' + stats.getCode();
		ServiceStatistics sum = statistics.get(key);
		if (sum != null) {
			// A total with count 2 and elapsed 3.5, plus an event of 1.5, becomes count 3 and
			// elapsed 5.0.
			stats = new ServiceStatistics(stats.getSource(), stats.getCode(), sum.getCount() + stats.getCount(),
					sum.getTotalElapsed() + stats.getTotalElapsed());
		}
		statistics.put(key, stats);
	}

	public synchronized List<ServiceStatistics> getStatistics() {
		return new ArrayList<ServiceStatistics>(statistics.values());
	}

	public synchronized void resetStatistics() {
		statistics.clear();
	}
}
