package com.esri.arcgis.discovery.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Closes streams on its own threads, so that the caller need not wait for a slow close.
 */
public class StreamCloser {
	private final ExecutorService executor;

	public StreamCloser(int threads) {
		executor = Executors.newFixedThreadPool(threads, r -> {
			Thread t = new Thread(r, "StreamCloser");
			t.setDaemon(true);
			return t;
		});
	}

	public void close(Closeable stream) {
		executor.execute(() -> {
			try {
				stream.close();
			} catch (IOException e) {
				// the stream is of no more use either way
			}
		});
	}
}
