package com.esri.arcgis.discovery.lock.filesystem;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;

/*
 * Reads, writes and deletes whole files under a file lock, so that other processes
 * never see them half written.
 */
public class LockUtil {

	public static void lockAndWriteFile(String text, String path) throws IOException {
		try (FileChannel channel = FileChannel.open(new File(path).toPath(), StandardOpenOption.CREATE,
				StandardOpenOption.WRITE); FileLock lock = channel.lock()) {
			channel.truncate(0);
			channel.write(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)));
		}
	}

	/*
	 * The text of the file, or null when there is no such file.
	 */
	public static String lockAndReadFileAsString(String path) throws IOException {
		File file = new File(path);
		if (!file.isFile())
			return null;
		try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ);
				FileLock lock = channel.lock(0, Long.MAX_VALUE, true)) {
			ByteBuffer buffer = ByteBuffer.allocate((int) channel.size());
			while (buffer.hasRemaining() && channel.read(buffer) != -1) {
			}
			return new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8);
		}
	}

	public static void lockAndDeleteFile(File file) throws IOException {
		if (!file.exists())
			return;
		try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE);
				FileLock lock = channel.lock()) {
			file.delete();
		}
	}
}
