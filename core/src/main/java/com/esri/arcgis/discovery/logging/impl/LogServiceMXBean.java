/*
 * Declares what the log service offers over JMX: setting and reading its configuration, its
 * startup time, logging a message, stopping, resetting the current log and adding statistics.
 */
package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.statistics.ServiceStatistics;

import java.util.List;

/*
 * The log service as other processes see it over JMX.
 */
public interface LogServiceMXBean {
	void configure(LogConfig newConfig);

	LogConfig getConfiguration();

	long getStartupTime();

	String getStartupTimestamp();

	Level log(LogMessage logMsg);

	void stop();

	void resetCurrentLog() throws Exception;

	void addStatistics(List<ServiceStatistics> statistics);
}
