package lib.modelinfo;

import java.io.IOException;

import core.model.ImportException;
import lib.element.ModelElement;
import lib.store.ArchiveWriter;

/**
 * Reads the project element of a project archive: its entry project/.project.
 */
public class ModelReader {

	/** The archive entry that holds the project element. */
	private static final String PROJECT_ENTRY = "project/.project";

	private ModelReader() {
	}

	/**
	 * @throws ImportException when the archive has no project element or it is not model data
	 */
	public static ModelElement readProject(ArchiveWriter archive) throws IOException, ImportException {
		ModelElement project = archive.read(PROJECT_ENTRY);
		if (project == null) {
			throw new ImportException("The archive has no " + PROJECT_ENTRY);
		}
		return project;
	}
}
