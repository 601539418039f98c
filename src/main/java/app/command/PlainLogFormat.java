package app.command;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import core.log.Log2;
import core.log.LogFile;

/**
 * The text layout of check-in logs (see ProjectLog.buildCheckinHeader): a header holding the
 * version date (such as "20050223"), then an 8-character description length, the description,
 * the content (see {@link LogReader}) and the XML trailer. The log is read on from the header.
 */
public class PlainLogFormat extends LogFormat {

	@Override
	public boolean accepts(String header) {
		return header != null && header.length() == 8 && header.chars().allMatch(Character::isDigit);
	}

	@Override
	public boolean requiresReopen() {
		return false;
	}

	@Override
	public LogFile readLog(File outFile, LogFile log, FileInputStream is, String logFile, boolean extractDescription,
			boolean extractModels, boolean extractItems, boolean extractEntries, boolean checkSignature,
			boolean readConflicts, byte[] header) {
		try {
			try {
				long descriptionLength = readField(is);
				if (extractDescription && descriptionLength > 0) {
					log.setComment(new String(readFully(is, descriptionLength), StandardCharsets.UTF_8));
				} else {
					skipFully(is, descriptionLength);
				}
				extractContent(is, extractModels, extractItems, extractEntries, outFile, getLogName(logFile), log);
				readTrailer(is, log, checkSignature, readConflicts);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			Log2.error(e);
			log.setError("Error in reading the project log file.");
		}
		return log;
	}

	/** The text stored first in the log (its description), or the default file's without one. */
	@Override
	public String readFileContent(FileInputStream is, String defaultPath, byte[] header) {
		try {
			try {
				long length = readField(is);
				if (length > 0) {
					return new String(readFully(is, length), StandardCharsets.UTF_8);
				}
			} finally {
				is.close();
			}
		} catch (IOException e) {
			Log2.error(e);
		}
		return readDefault(defaultPath);
	}
}
