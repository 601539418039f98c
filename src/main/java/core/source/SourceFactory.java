package core.source;

import core.format.FileFormat;
import core.model.ProjectSource;
import core.model.SourceContext;

/**
 * Makes project sources.
 */
public class SourceFactory {

	/**
	 * @param format the format of the project files
	 * @param options option flags of the source
	 * @param resolver finds the files of the revision; required
	 * @param context the context the files are read in
	 */
	public static ProjectSource create(FileFormat format, int options, RevisionResolver resolver, SourceContext context) {
		if (resolver == null)
			throw new IllegalArgumentException("A project source needs a revision resolver");
		return new ProjectSource(format, options, resolver, context);
	}
}
