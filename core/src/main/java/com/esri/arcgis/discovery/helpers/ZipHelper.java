package com.esri.arcgis.discovery.helpers;

public class ZipHelper {
	public static boolean countingEnabled = false;
}
