package core.archive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One file of a project archive, held in memory: its path in the archive and its content.
 */
public class ArchiveEntry {

	private final String name;
	private byte[] data;

	public ArchiveEntry(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}

	/** The path in the archive, such as "project/.project". */
	public String getName() {
		return name;
	}

	/** Reads the content as it is now. */
	public InputStream getInputStream() {
		return new ByteArrayInputStream(data);
	}

	/** Writes new content, which replaces the old when the stream is closed. */
	public OutputStream getOutputStream() {
		return new ByteArrayOutputStream() {
			@Override
			public void close() {
				data = toByteArray();
			}
		};
	}
}
