package com.esri.arcgis.discovery.util;

public final class Args {

	private Args() {
	}

	/*
	 * Throws an IllegalArgumentException naming the position of the first null argument.
	 */
	public static void checkForNull(Object... args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null)
				throw new IllegalArgumentException("argument " + (i + 1) + " is null");
		}
	}
}
