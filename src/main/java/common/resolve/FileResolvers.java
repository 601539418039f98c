package common.resolve;

import core.project.ProjectFileProvider;

/**
 * The finder of referenced project files that project opens use, for the whole server. Callers
 * that need another one set it for the time of their open and set the previous one back after.
 */
public class FileResolvers {

	private static volatile ProjectFileProvider resolver;

	private FileResolvers() {
	}

	/** @return the finder in use; null when none is set */
	public static ProjectFileProvider getResolver() {
		return resolver;
	}

	/** @param provider the finder to use from now on; null for none */
	public static void setResolver(ProjectFileProvider provider) {
		resolver = provider;
	}
}
