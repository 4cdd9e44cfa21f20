package com.esri.arcgis.discovery.statistics;

import java.beans.ConstructorProperties;
import java.io.Serializable;

/*
 * How often a statistic event of one code was logged by one source, and the time it took in all.
 */
public class ServiceStatistics implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String source;
	private final long code;
	private final long count;
	private final double totalElapsed;

	@ConstructorProperties({ "source", "code", "count", "totalElapsed" })
	public ServiceStatistics(String source, long code, long count, double totalElapsed) {
		this.source = source;
		this.code = code;
		this.count = count;
		this.totalElapsed = totalElapsed;
	}

	public String getSource() {
		return source;
	}

	public long getCode() {
		return code;
	}

	public long getCount() {
		return count;
	}

	public double getTotalElapsed() {
		return totalElapsed;
	}
}
