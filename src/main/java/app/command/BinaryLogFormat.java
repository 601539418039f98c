package app.command;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import core.log.Log2;
import core.log.LogFile;

/**
 * The binary layout of check-in logs: a header starting with "VPBINLOG", then the description and
 * the content as in the text layout, but with every length a 4-byte big-endian number, then the
 * XML trailer. The log is read from its first byte, so the header is checked as well.
 */
public class BinaryLogFormat extends LogFormat {

	private static final String MAGIC = "VPBINLOG";

	@Override
	public boolean accepts(String header) {
		return header != null && header.startsWith(MAGIC);
	}

	@Override
	public boolean requiresReopen() {
		return true;
	}

	@Override
	public LogFile readLog(File outFile, LogFile log, FileInputStream is, String logFile, boolean extractDescription,
			boolean extractModels, boolean extractItems, boolean extractEntries, boolean checkSignature,
			boolean readConflicts, byte[] header) {
		try {
			DataInputStream in = new DataInputStream(is);
			try {
				readHeader(in);
				int descriptionLength = readLength(in);
				if (extractDescription && descriptionLength > 0) {
					log.setComment(new String(readFully(in, descriptionLength), StandardCharsets.UTF_8));
				} else {
					skipFully(in, descriptionLength);
				}
				long[] lengths = new long[7];
				for (int i = 0; i < lengths.length; i++) {
					lengths[i] = readLength(in);
				}
				extractParts(in, lengths, extractModels, extractItems, extractEntries, outFile, getLogName(logFile));
				readTrailer(in, log, checkSignature, readConflicts);
			} finally {
				in.close();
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
			DataInputStream in = new DataInputStream(is);
			try {
				readHeader(in);
				int length = readLength(in);
				if (length > 0) {
					return new String(readFully(in, length), StandardCharsets.UTF_8);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log2.error(e);
		}
		return readDefault(defaultPath);
	}

	private static void readHeader(DataInputStream in) throws IOException {
		byte[] header = new byte[HEADER_LENGTH];
		in.readFully(header);
		if (!new String(header, StandardCharsets.US_ASCII).startsWith(MAGIC)) {
			throw new IOException("Not a binary check-in log");
		}
	}

	private static int readLength(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			throw new IOException("Invalid length in log: " + length);
		}
		return length;
	}
}
