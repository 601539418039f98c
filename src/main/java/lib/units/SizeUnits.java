package lib.units;

/**
 * Disk usage of cloud and embedded organizations is counted in whole kilobytes: byte figures,
 * estimated or measured, are turned into that unit before they are checked against the quota or
 * recorded.
 */
public class SizeUnits {

	private static final long BYTES_PER_KILOBYTE = 1024L;

	private SizeUnits() {
	}

	/**
	 * Converts a byte count, which may be negative for space given back, to whole kilobytes. A
	 * started kilobyte counts as a whole one, away from zero either way, so that an amount added and
	 * the same amount removed later cancel out. For example 1 to 1024 bytes give 1, 1025 gives 2,
	 * 0 gives 0 and -512 gives -1.
	 */
	public static long toKilobytes(long bytes) {
		return bytes >= 0 ? -Math.floorDiv(-bytes, BYTES_PER_KILOBYTE) : Math.floorDiv(bytes, BYTES_PER_KILOBYTE);
	}
}
