package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.util.StringUtil;

/*
 * Log levels from the least to the most verbose; STAT and IMPSTAT mark statistics.
 */
public enum Level {
	OFF, SEVERE, WARNING, INFO, FINE, VERBOSE, DEBUG, STAT, IMPSTAT;

	public static Level parse(String name) {
		return valueOf(StringUtil.normalize(name.trim(), StringUtil.UPPER));
	}
}
