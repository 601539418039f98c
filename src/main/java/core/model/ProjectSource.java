package core.model;

import java.io.File;

import core.format.FileFormat;
import core.source.RevisionResolver;

/**
 * A source of the files of one project revision: files of the given format, found through a
 * revision resolver, read in a context. Made by core.source.SourceFactory. An edition is one
 * revision of the project; the edition path names the branch it is of (a null slot for the trunk).
 */
public class ProjectSource {

	private final FileFormat format;
	private final int options;
	private final RevisionResolver resolver;
	private final SourceContext context;

	public ProjectSource(FileFormat format, int options, RevisionResolver resolver, SourceContext context) {
		this.format = format;
		this.options = options;
		this.resolver = resolver;
		this.context = context;
	}

	/** @return the project file of the edition, or null when it cannot be found */
	public File getFile(int edition, String[] editionPath) {
		return resolver.resolveFile(edition, editionPath);
	}

	/** @return the data file (the change set) of the edition, or null when it cannot be found */
	public File getDataFile(int edition, String[] editionPath) {
		return resolver.resolveOtherFile(edition, editionPath);
	}
}
