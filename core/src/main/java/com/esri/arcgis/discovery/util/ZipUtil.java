/*
 * Unpacks a zip archive into a folder by walking its entries in order and writing each file under
 * its entry name, replacing any file already there.
 */
package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipUtil {

	private ZipUtil() {
	}

	/*
	 * Extracts every entry of the zip file into the destination folder.
	 */
	public static void unzip(String zipFilePath, String destDir) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFilePath))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				File target = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// Parent folders are made here because a file entry can come before its folder
					// entry, or without one.
					target.getParentFile().mkdirs();
					Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
