package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.security.AESCryptographer;

public final class KeyUtil {

	private KeyUtil() {
	}

	/*
	 * Reads a key file and returns the key it holds, decrypted.
	 */
	public static String readAndDecryptKey(String path) throws Exception {
		return new AESCryptographer().decrypt(FileUtil.readFileAsString(path).trim());
	}
}
