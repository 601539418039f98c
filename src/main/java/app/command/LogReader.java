package app.command;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import core.log.Conflict;
import core.log.LogFile;
import lib.xml.DataDocument;
import lib.xml.XmlElement;
import lib.xml.XmlReader;

/**
 * Reads the parts of a check-in log. After the description, a log holds its content: seven length
 * fields (the model names, then the diff, names and data of the items, then those of the
 * entries) followed by those parts in that order; the names are UTF-8 lines. After the content
 * comes the XML trailer: a CheckinLog element with userName, description and time, and Conflict
 * children. In the text layout each length field is 8 characters, a right-aligned decimal
 * number.
 */
public class LogReader {

	/** The width of a length field of the text layout. */
	protected static final int FIELD_LENGTH = 8;

	/** The names of the content parts, in the order they are stored. */
	private static final String[] PARTS = { "models.txt", "items.diff", "items.txt", "items.dat", "entries.diff",
			"entries.txt", "entries.dat" };

	/**
	 * Reads the content of the text layout, leaving the stream at the XML trailer. The parts asked
	 * for are written to outFile, a zip with the entries &lt;logName&gt;/&lt;part&gt;.
	 * 
	 * @param log the log being read
	 */
	protected void extractContent(InputStream is, boolean extractModels, boolean extractItems, boolean extractEntries,
			File outFile, String logName, LogFile log) throws IOException {
		long[] lengths = new long[PARTS.length];
		for (int i = 0; i < lengths.length; i++) {
			lengths[i] = readField(is);
		}
		extractParts(is, lengths, extractModels, extractItems, extractEntries, outFile, logName);
	}

	/**
	 * Reads the parts of the given lengths; the parts asked for are written to outFile (when it is
	 * not null), the others are skipped.
	 */
	protected void extractParts(InputStream is, long[] lengths, boolean extractModels, boolean extractItems,
			boolean extractEntries, File outFile, String logName) throws IOException {
		ZipOutputStream zip = null;
		try {
			for (int i = 0; i < PARTS.length; i++) {
				boolean wanted = outFile != null && (i == 0 ? extractModels : i <= 3 ? extractItems : extractEntries);
				if (!wanted || lengths[i] == 0) {
					skipFully(is, lengths[i]);
					continue;
				}
				if (zip == null) {
					zip = new ZipOutputStream(new FileOutputStream(outFile));
				}
				zip.putNextEntry(new ZipEntry((logName == null ? "log" : logName) + "/" + PARTS[i]));
				zip.write(readFully(is, lengths[i]));
				zip.closeEntry();
			}
		} finally {
			if (zip != null) {
				zip.close();
			}
		}
	}

	/**
	 * Reads the XML trailer into the log: its user, description and time when checkSignature is
	 * set, its conflicts when readConflicts is set.
	 */
	protected void readTrailer(InputStream is, LogFile log, boolean checkSignature, boolean readConflicts)
			throws IOException {
		if (!checkSignature && !readConflicts) {
			return;
		}
		DataDocument document = new XmlReader().parse(is);
		XmlElement root = document == null ? null : document.getRoot();
		if (root == null) {
			throw new IOException("The check-in information of the log cannot be read");
		}
		if (checkSignature) {
			log.setUserName(root.getAttribute("userName"));
			log.setDescription(root.getAttribute("description"));
			log.setTime(root.getLong("time", 0L));
		}
		if (readConflicts) {
			List<Conflict> conflicts = new ArrayList<Conflict>();
			for (Iterator<XmlElement> i = root.getChildren("Conflict"); i.hasNext();) {
				XmlElement element = i.next();
				Conflict conflict = new Conflict();
				conflict.setModelId(element.getAttribute("modelId"));
				conflict.setDescription(element.getAttribute("description"));
				conflict.setResolveMethod(element.getInt("resolveMethod", 0));
				conflict.setSubject(element.getAttribute("subject"));
				conflict.setType(element.hasAttribute("type") ? element.getByteAttribute("type") : 0);
				XmlElement relatives = element.getChild("Relatives", 0);
				if (relatives != null) {
					for (Iterator<XmlElement> r = relatives.getChildren("Relative"); r.hasNext();) {
						conflict.addRelative(r.next().getAttribute("id", ""));
					}
				}
				conflicts.add(conflict);
			}
			if (!conflicts.isEmpty()) {
				log.setConflicts(conflicts.toArray(new Conflict[conflicts.size()]));
			}
		}
	}

	/**
	 * @return the name of the log file without folder and extension, e.g. "Design.v3" for
	 * ".../201503/Design.v3.log"
	 */
	protected String getLogName(String logFile) {
		String name = new File(logFile).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * Reads a list of names stored as UTF-8 lines.
	 * 
	 * @param create whether the names are wanted; without it they are skipped
	 * @param length the number of bytes the list takes
	 * @return the names, or null when they are not wanted
	 */
	protected String[] readNames(boolean create, int length, InputStream is) {
		try {
			if (!create) {
				skipFully(is, length);
				return null;
			}
			String text = new String(readFully(is, length), StandardCharsets.UTF_8);
			List<String> names = new ArrayList<String>();
			for (String line : text.split("\n")) {
				if (!line.trim().isEmpty()) {
					names.add(line.trim());
				}
			}
			return names.toArray(new String[names.size()]);
		} catch (IOException e) {
			return null;
		}
	}

	/** Reads a length field of the text layout. */
	protected static long readField(InputStream is) throws IOException {
		String text = new String(readFully(is, FIELD_LENGTH), StandardCharsets.US_ASCII).trim();
		try {
			long value = Long.parseLong(text);
			if (value < 0) {
				throw new IOException("Invalid length in log: " + text);
			}
			return value;
		} catch (NumberFormatException e) {
			throw new IOException("Invalid length in log: " + text, e);
		}
	}

	protected static byte[] readFully(InputStream is, long length) throws IOException {
		if (length > Integer.MAX_VALUE - 8) {
			throw new IOException("Log part too large: " + length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(length, 1 << 16));
		byte[] buffer = new byte[8192];
		long left = length;
		while (left > 0) {
			int n = is.read(buffer, 0, (int) Math.min(buffer.length, left));
			if (n < 0) {
				throw new EOFException("The log ends early");
			}
			out.write(buffer, 0, n);
			left -= n;
		}
		return out.toByteArray();
	}

	protected static void skipFully(InputStream is, long length) throws IOException {
		long left = length;
		while (left > 0) {
			long n = is.skip(left);
			if (n <= 0) {
				if (is.read() < 0) {
					throw new EOFException("The log ends early");
				}
				n = 1;
			}
			left -= n;
		}
	}
}
