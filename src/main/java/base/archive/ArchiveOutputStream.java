package base.archive;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip archive, one entry after the other: {@link #putEntry(ArchiveEntry2)} starts an
 * entry, the bytes written then are its content, and closeEntry ends it. Closing the stream
 * finishes the archive and closes the stream underneath.
 */
public class ArchiveOutputStream extends ZipOutputStream {

	public ArchiveOutputStream(OutputStream out) {
		super(out);
	}

	/** Starts the entry, closing the one before if it is still open. */
	public void putEntry(ArchiveEntry2 entry) throws IOException {
		putNextEntry(entry);
	}
}
