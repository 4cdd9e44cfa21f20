/*
 * Lists the two kinds of log a query targets: server and portal.
 */
package com.esri.arcgis.discovery.logging.query;

public enum LogQueryType {
	SERVER, PORTAL
}
