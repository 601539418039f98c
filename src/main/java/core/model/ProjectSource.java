package core.model;

import core.format.FileFormat;
import core.source.RevisionResolver;

/**
 * A source of the files of one project revision: files of the given format, found through a
 * revision resolver, read in a context. Made by core.source.SourceFactory.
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
}
