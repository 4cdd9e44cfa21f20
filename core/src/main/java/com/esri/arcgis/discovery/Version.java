/*
 * Holds compile-time constants for version 10.6.1, build 9270. When run as a program it prints two
 * decoded labels, the second followed by the build number.
 */
package com.esri.arcgis.discovery;

public final class Version {
	public static final int MAJOR_VERSION = 10;
	public static final int MINOR_VERSION = 6;
	public static final int REVISION = 1;
	public static final int BUILD_NUMBER = 9270;
	public static final String VERSION = "";
	/**
	 * The build number as text, "9270".
	 */
	public static final String BUILD = String.valueOf(BUILD_NUMBER);
	public static final String RELEASE_VERSION = "";
	private static final String[] versionLabels = { decode(""), decode("") };

	private Version() {
	}

	// XOR-decodes an encoded string constant
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 104;
				break;
			case 1:
				mask = 95;
				break;
			case 2:
				mask = 104;
				break;
			case 3:
				mask = 18;
				break;
			default:
				mask = 10;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Prints label 0 on one line, then label 1 with BUILD appended, ending in "9270", on the next
	 * line.
	 */
	public static void main(String[] args) {
		System.out.println(versionLabels[0]);
		System.out.println(versionLabels[1] + BUILD);
	}
}
