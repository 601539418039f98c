package app.region;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import core.log.Log2;

/**
 * The video bridges of the cloud server by region, and the GeoIP table that tells the region of a
 * client address. Both are files of WEB-INF: videobridge.properties (region = bridge URL) and
 * geoip.csv (lines "first address,last address,region" of IPv4 ranges; lines starting with #
 * are skipped). They are read when the server starts; the GeoIP table is read anew on request.
 */
public class VideobridgeConfig {

	private static final String BRIDGES_FILE = "videobridge.properties";
	private static final String GEOIP_FILE = "geoip.csv";

	/** One range of client addresses and its region. */
	private static final class Range {
		final long first;
		final long last;
		final String region;

		Range(long first, long last, String region) {
			this.first = first;
			this.last = last;
			this.region = region;
		}
	}

	private static volatile File folder;
	private static volatile Map<String, String> bridges = Collections.emptyMap();
	private static volatile List<Range> ranges = Collections.emptyList();
	private static volatile long geoIpModified;

	private VideobridgeConfig() {
	}

	/** Reads the bridges and the GeoIP table from the WEB-INF folder. */
	public static void initialize(String webInfPath) {
		folder = webInfPath == null ? null : new File(webInfPath);
		if (folder == null) {
			return;
		}
		Map<String, String> read = new LinkedHashMap<String, String>();
		File file = new File(folder, BRIDGES_FILE);
		if (file.isFile()) {
			Properties properties = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
				for (String region : properties.stringPropertyNames()) {
					read.put(region, properties.getProperty(region).trim());
				}
			} catch (IOException e) {
				Log2.error("Cannot read " + file.getAbsolutePath() + ": " + e);
			}
		}
		bridges = Collections.unmodifiableMap(read);
		update(true);
		Log2.info("Video bridges: " + read.size() + " regions");
	}

	/**
	 * Reads the GeoIP table anew when its file changed since it was read, or always when forced.
	 * A table that can't be read leaves the one read before.
	 */
	public static synchronized void update(boolean force) {
		if (folder == null) {
			return;
		}
		File file = new File(folder, GEOIP_FILE);
		if (!file.isFile() || !force && file.lastModified() == geoIpModified) {
			return;
		}
		long modified = file.lastModified();
		List<Range> read = new ArrayList<Range>();
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] fields = line.split(",");
				if (fields.length < 3) {
					throw new IOException("Bad GeoIP line: " + line);
				}
				read.add(new Range(toNumber(fields[0]), toNumber(fields[1]), fields[2].trim()));
			}
		} catch (IOException | RuntimeException e) {
			Log2.error("Cannot read " + file.getAbsolutePath() + ": " + e);
			return;
		}
		ranges = Collections.unmodifiableList(read);
		geoIpModified = modified;
		Log2.info("GeoIP table: " + read.size() + " ranges");
	}

	/** "10.0.0.1" gives 167772161. */
	private static long toNumber(String address) {
		String[] parts = address.trim().split("\\.");
		if (parts.length != 4) {
			throw new IllegalArgumentException("Not an IPv4 address: " + address);
		}
		long number = 0;
		for (String part : parts) {
			int value = Integer.parseInt(part);
			if (value < 0 || value > 255) {
				throw new IllegalArgumentException("Not an IPv4 address: " + address);
			}
			number = number * 256 + value;
		}
		return number;
	}
}
