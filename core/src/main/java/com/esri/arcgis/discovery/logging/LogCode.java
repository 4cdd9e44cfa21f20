/*
 * Pairs a numeric code with the message text it logs.
 */
package com.esri.arcgis.discovery.logging;

public interface LogCode {
	int value();

	String message();
}
