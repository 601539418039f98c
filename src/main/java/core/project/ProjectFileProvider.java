package core.project;

/**
 * Finds the files of the projects that a project refers to.
 */
public interface ProjectFileProvider {

	/** @return the absolute path of the file identified by the key, or null when none is found */
	String getFilePath(ProjectKey key);

	/** Tells that the file found for the key is no longer used. */
	void release(ProjectKey key);
}
