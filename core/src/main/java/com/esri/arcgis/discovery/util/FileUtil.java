package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public final class FileUtil {

	private FileUtil() {
	}

	public static String readFileAsString(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	/*
	 * Writes the text as UTF-8; an existing file is replaced only when overwrite is set.
	 */
	public static void writeStringToFile(String path, String text, boolean overwrite) throws IOException {
		if (!overwrite && new File(path).exists())
			throw new FileAlreadyExistsException(path);
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/*
	 * Deletes a file or a folder with all it holds; true when nothing is left.
	 */
	public static boolean deleteDir(String path) {
		File dir = new File(path);
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children)
				deleteDir(child.getPath());
		}
		return dir.delete() || !dir.exists();
	}

	public static boolean deleteDirWithRetries(String path, int tries, long sleepMs) {
		for (int i = 1; !deleteDir(path) && i < tries; i++) {
			try {
				Thread.sleep(sleepMs);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return !new File(path).exists();
	}

	/*
	 * Copies a file into the destination folder under its own name.
	 */
	public static void copyFile(String src, String destDir, boolean overwrite) throws IOException {
		Path source = Paths.get(src);
		copy(source, Paths.get(destDir).resolve(source.getFileName()), overwrite);
	}

	/*
	 * Copies the content of the source folder into the destination folder, creating it.
	 */
	public static void copyDir(String src, String dest, boolean overwrite) throws IOException {
		File[] children = new File(src).listFiles();
		if (children == null)
			throw new FileNotFoundException(src);
		new File(dest).mkdirs();
		for (File child : children) {
			String target = dest + File.separator + child.getName();
			if (child.isDirectory())
				copyDir(child.getPath(), target, overwrite);
			else
				copy(child.toPath(), Paths.get(target), overwrite);
		}
	}

	private static void copy(Path from, Path to, boolean overwrite) throws IOException {
		if (overwrite)
			Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
		else
			Files.copy(from, to);
	}

	public static void writeStreamToFileNIO(InputStream in, String path) throws IOException {
		Files.copy(in, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
	}

	/*
	 * The files of a folder whose names start with the given pattern.
	 */
	public static List<File> findFiles(File dir, String namePattern) {
		List<File> found = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && f.getName().startsWith(namePattern))
					found.add(f);
			}
		}
		return found;
	}

	public static boolean canWrite(String path) {
		return Files.isWritable(Paths.get(path));
	}

	/*
	 * A resource found beside the class, or null when there is none.
	 */
	public static InputStream getFileResourceAsStream(Class<?> clazz, String name) {
		return clazz.getResourceAsStream(name);
	}
}
