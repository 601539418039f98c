package lib.store;

import java.io.IOException;

import core.model.ImportException;
import lib.element.ModelElement;

/**
 * Reads and writes the model elements kept as XML entries of a project archive.
 */
public interface ArchiveWriter {

	/**
	 * @return the element of that entry; null when the archive has no such entry
	 * @throws ImportException when the entry is not model data
	 */
	ModelElement read(String entryName) throws IOException, ImportException;

	/** Writes the element as the entry of that name, in place of one already there. */
	void write(ModelElement element, String entryName) throws IOException;
}
