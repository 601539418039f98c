package lib.archive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import core.archive.ArchiveEntry;

/**
 * A project file of the desktop tool kept as a ZIP archive (see
 * lib.filetype.FileTypeChecker.isProjectArchive): its entries are read into memory by
 * {@link #load}, can be read, changed and added, and are written back by {@link #saveTo}.
 */
public class ProjectArchive {

	private final Map<String, ArchiveEntry> entries = new LinkedHashMap<String, ArchiveEntry>();
	private boolean readOnly;

	/**
	 * Reads all entries of the archive, in their order.
	 *
	 * @param readOnly whether the archive is only read, so that it cannot be saved
	 * @return false when the file is not a ZIP archive; the archive is then empty
	 * @throws IOException when the file cannot be read
	 */
	public boolean load(File file, boolean readOnly) throws IOException {
		entries.clear();
		this.readOnly = readOnly;
		ZipFile zip;
		try {
			zip = new ZipFile(file);
		} catch (ZipException e) {
			return false;
		}
		try {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry zipEntry = e.nextElement();
				if (zipEntry.isDirectory()) {
					continue;
				}
				InputStream in = zip.getInputStream(zipEntry);
				try {
					entries.put(zipEntry.getName(), new ArchiveEntry(zipEntry.getName(), readAll(in)));
				} finally {
					in.close();
				}
			}
		} finally {
			zip.close();
		}
		return true;
	}

	public ArchiveEntry[] getEntries() {
		return entries.values().toArray(new ArchiveEntry[entries.size()]);
	}

	/** The entry of that path; null when there is none. */
	public ArchiveEntry getEntry(String name) {
		return entries.get(name);
	}

	/** Adds an empty entry of that path, in place of one already there. */
	public ArchiveEntry createEntry(String name) {
		ArchiveEntry entry = new ArchiveEntry(name, new byte[0]);
		entries.put(name, entry);
		return entry;
	}

	/**
	 * Writes the entries as a ZIP archive to the file, which is replaced only once the whole
	 * archive is written.
	 *
	 * @throws IllegalStateException when the archive was loaded read-only
	 */
	public void saveTo(File file) throws IOException {
		if (readOnly) {
			throw new IllegalStateException("The archive was loaded read-only");
		}
		File parent = file.getAbsoluteFile().getParentFile();
		File tmp = File.createTempFile("archive", ".tmp", parent);
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp));
			try {
				byte[] buffer = new byte[8192];
				for (ArchiveEntry entry : entries.values()) {
					out.putNextEntry(new ZipEntry(entry.getName()));
					InputStream in = entry.getInputStream();
					for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
						out.write(buffer, 0, n);
					}
					out.closeEntry();
				}
			} finally {
				out.close();
			}
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			tmp.delete();
		}
	}

	/** Lets go of the entries. */
	public void close() {
		entries.clear();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
