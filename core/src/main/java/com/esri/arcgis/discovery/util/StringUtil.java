package com.esri.arcgis.discovery.util;

import java.util.Locale;

public final class StringUtil {
	public static final int UPPER = 0;
	public static final int LOWER = 1;

	private StringUtil() {
	}

	/*
	 * Converts the case of a string independently of the default locale; null stays null.
	 */
	public static String normalize(String s, int mode) {
		if (s == null)
			return null;
		return mode == UPPER ? s.toUpperCase(Locale.ENGLISH) : s.toLowerCase(Locale.ENGLISH);
	}
}
