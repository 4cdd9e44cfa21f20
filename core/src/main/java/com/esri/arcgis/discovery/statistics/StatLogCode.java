package com.esri.arcgis.discovery.statistics;

/*
 * The code of a statistic event; those who log statistics hand one in.
 */
public interface StatLogCode {
	int value();

	String message();
}
