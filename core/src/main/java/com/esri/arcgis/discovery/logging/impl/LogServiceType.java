/*
 * Lists the two kinds of log service, server and portal.
 */
package com.esri.arcgis.discovery.logging.impl;

public enum LogServiceType {
	SERVER, PORTAL
}
