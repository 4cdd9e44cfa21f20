package com.esri.arcgis.discovery.logging.impl;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/*
 * Writes each record as it is: the log service hands in messages already formatted by LogMessage.
 */
public class AGSFormatter extends Formatter {
	@Override
	public String format(LogRecord record) {
		return record.getMessage();
	}
}
