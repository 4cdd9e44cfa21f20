package com.esri.arcgis.discovery.util;

import java.io.File;

public final class PathUtil {

	private PathUtil() {
	}

	/*
	 * Turns the separators of a path into those of this platform.
	 */
	public static String toNativePath(String path) {
		return path.replace(File.separatorChar == '/' ? '\\' : '/', File.separatorChar);
	}
}
