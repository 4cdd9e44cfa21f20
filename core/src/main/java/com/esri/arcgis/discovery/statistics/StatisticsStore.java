package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.util.IPUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/*
 * A plain file store of statistics: one text file a host in the store's folder, one line a
 * statistic, each line starting with the time of its interval.
 */
public class StatisticsStore {
	private final String path;

	public StatisticsStore(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public Writer getWriter() {
		return new Writer();
	}

	public Compactor getCompactorFor(String host) {
		return new Compactor(host);
	}

	private Path fileOf(String host) throws IOException {
		Files.createDirectories(new File(path).toPath());
		return new File(path, host).toPath();
	}

	public class Writer {
		/*
		 * Appends the statistics of one interval to this host's file.
		 */
		public void write(long time, List<ServiceStatistics> statistics) {
			StringBuilder lines = new StringBuilder();
			for (ServiceStatistics s : statistics) {
				lines.append(time).append('\t').append(s.getSource()).append('\t').append(s.getCode()).append('\t')
						.append(s.getCount()).append('\t').append(s.getTotalElapsed()).append('\n');
			}
			try {
				Files.write(fileOf(IPUtil.getFQLocalHost()), lines.toString().getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public class Compactor {
		private final String host;

		private Compactor(String host) {
			this.host = host;
		}

		/*
		 * Drops the statistics of the host that are older than the given number of days.
		 */
		public void deleteOlderThan(int days) throws IOException {
			Path file = fileOf(host);
			if (!Files.exists(file))
				return;
			long oldest = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
			List<String> kept = new ArrayList<String>();
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				if (Long.parseLong(line.substring(0, line.indexOf('\t'))) >= oldest)
					kept.add(line);
			}
			Files.write(file, kept, StandardCharsets.UTF_8);
		}
	}
}
