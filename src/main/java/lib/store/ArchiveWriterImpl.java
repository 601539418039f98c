/*
 * Reads an entry by copying its bytes into memory, decoding them as UTF-8 and converting the text
 * to a model element; writes by serializing the element to UTF-8 bytes and sending them to the
 * entry's output stream, creating the entry first when needed.
 */
package lib.store;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import core.archive.ArchiveEntry;
import core.model.ImportException;
import core.model.ModelConverter;
import lib.archive.ProjectArchive;
import lib.element.ModelElement;
import lib.element.ModelElementSerializer;

/**
 * An {@link ArchiveWriter} over a loaded {@link ProjectArchive}; entries are UTF-8 XML as
 * ModelElementSerializer writes it. Changes reach the file when the archive is saved.
 */
public class ArchiveWriterImpl implements ArchiveWriter {

	private final ProjectArchive archive;

	public ArchiveWriterImpl(ProjectArchive archive) {
		this.archive = archive;
	}

	public ModelElement read(String entryName) throws IOException, ImportException {
		ArchiveEntry entry = archive.getEntry(entryName);
		if (entry == null) {
			return null;
		}
		// The whole entry is gathered before decoding, so a multi-byte UTF-8 character split
		// across two buffer reads still decodes correctly.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		InputStream in = entry.getInputStream();
		try {
			byte[] buffer = new byte[8192];
			// A read may fill less than the buffer, so only its n bytes are copied; -1 marks the
			// end.
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				data.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return ModelConverter.toElement(new String(data.toByteArray(), StandardCharsets.UTF_8));
	}

	public void write(ModelElement element, String entryName) throws IOException {
		ArchiveEntry entry = archive.getEntry(entryName);
		if (entry == null) {
			// A new entry name gets a fresh entry, so write covers both adding and replacing.
			entry = archive.createEntry(entryName);
		}
		OutputStream out = entry.getOutputStream();
		try {
			out.write(ModelElementSerializer.serialize(element).getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}
}
