package app.command;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import core.log.LogFile;

/**
 * One layout of check-in log files, which ProjectLog picks by the log's 32-byte header.
 */
public abstract class LogFormat extends LogReader {

	/** The length of the header that tells the layout. */
	protected static final int HEADER_LENGTH = 32;

	/** @return whether a log with this header (trimmed) has this layout */
	public abstract boolean accepts(String header);

	/**
	 * @return whether the log must be read from its first byte again, after the header was read
	 * for detecting the layout
	 */
	public abstract boolean requiresReopen();

	/**
	 * Reads the log; a log that can't be read gets an error text.
	 * 
	 * @param outFile receives the extracted parts; null for none
	 * @param log receives what is read, and is returned
	 * @param is the log, after its header unless {@link #requiresReopen()}
	 * @param logFile the path of the log
	 * @param header the header read when the layout was detected
	 */
	public abstract LogFile readLog(File outFile, LogFile log, FileInputStream is, String logFile,
			boolean extractDescription, boolean extractModels, boolean extractItems, boolean extractEntries,
			boolean checkSignature, boolean readConflicts, byte[] header);

	/**
	 * @param defaultPath the file whose text is returned when the log holds no content
	 * @return the text content the log holds, or null when there is none
	 */
	public abstract String readFileContent(FileInputStream is, String defaultPath, byte[] header);

	/** The text of the default file, or null when it can't be read. */
	protected static String readDefault(String defaultPath) {
		if (defaultPath == null) {
			return null;
		}
		File file = new File(defaultPath);
		try {
			return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
		} catch (IOException e) {
			return null;
		}
	}
}
