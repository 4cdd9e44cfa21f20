/*
 * Holds the statistics settings and turns them into JSON and back under four fixed keys, so a
 * toJSON result read by fromJSONObject gives an equal object. Only the folder can change after
 * construction.
 */
package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Objects;

/*
 * Where and how service statistics are kept: the folder, whether they are collected,
 * the sampling interval in minutes and how many days of history stay.
 */
public class StatConfig implements Serializable, JSONSerializable {
	private static final long serialVersionUID = 1L;
	/**
	 * fromJSONObject and toJSON share these key names, so renaming one changes the JSON format
	 * both sides read and write.
	 */
	private static final String DIR = "statisticsDir", ENABLED = "enabled", INTERVAL = "samplingInterval",
			HISTORY = "maxHistory";

	private String statisticsDir;
	private final boolean statsEnabled;
	private final int samplingInterval;
	private final int maxHistory;

	/**
	 * Names the constructor arguments after the getter properties so that a JMX MXBean proxy can
	 * rebuild the object from its open data.
	 */
	@ConstructorProperties({ "statisticsDir", "statsEnabled", "samplingInterval", "maxHistory" })
	public StatConfig(String statisticsDir, boolean statsEnabled, int samplingInterval, int maxHistory) {
		this.statisticsDir = statisticsDir;
		this.statsEnabled = statsEnabled;
		this.samplingInterval = samplingInterval;
		this.maxHistory = maxHistory;
	}

	/**
	 * Defaults are collection on, a sampling interval of 1 and 7 days of history, in the folder
	 * the caller gives.
	 */
	public static StatConfig defaultStatConfig(String statisticsDir) {
		return new StatConfig(statisticsDir, true, 1, 7);
	}

	public static StatConfig fromJSONObject(JSONObject json) {
		return new StatConfig(json.getString(DIR), json.getBoolean(ENABLED), json.getInt(INTERVAL),
				json.getInt(HISTORY));
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put(DIR, statisticsDir);
		json.put(ENABLED, statsEnabled);
		json.put(INTERVAL, samplingInterval);
		json.put(HISTORY, maxHistory);
		return json;
	}

	public String getStatisticsDir() {
		return statisticsDir;
	}

	/**
	 * The folder is the only mutable field and it feeds hashCode, so changing it on an object
	 * already kept in a hash set or used as a map key makes that entry unreachable.
	 */
	public void setStatisticsDir(String statisticsDir) {
		this.statisticsDir = statisticsDir;
	}

	public boolean getStatsEnabled() {
		return statsEnabled;
	}

	public int getSamplingInterval() {
		return samplingInterval;
	}

	public int getMaxHistory() {
		return maxHistory;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof StatConfig))
			return false;
		StatConfig other = (StatConfig) o;
		return Objects.equals(statisticsDir, other.statisticsDir) && statsEnabled == other.statsEnabled
				&& samplingInterval == other.samplingInterval && maxHistory == other.maxHistory;
	}

	@Override
	public int hashCode() {
		return Objects.hash(statisticsDir, statsEnabled, samplingInterval, maxHistory);
	}
}
