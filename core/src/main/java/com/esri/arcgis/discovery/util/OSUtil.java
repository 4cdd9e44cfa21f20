/*
 * True when os.name, lowercased with the English locale, starts with windows.
 */
package com.esri.arcgis.discovery.util;

public final class OSUtil {

	private OSUtil() {
	}

	public static boolean isWindows() {
		return StringUtil.normalize(System.getProperty("os.name"), StringUtil.LOWER).startsWith("windows");
	}
}
