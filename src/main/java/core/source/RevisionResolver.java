package core.source;

import java.io.File;

/**
 * Finds the files of one revision of a project, and steps between its editions. The edition
 * path names an edition within the project; its slots may be null.
 */
public interface RevisionResolver {

	/** @return the name of the project as found for the edition path, or null */
	String resolveName(String[] editionPath);

	/** @return the project file of an edition, or null when it cannot be found */
	File resolveFile(int edition, String[] editionPath);

	/** @return the data file (the change set) of an edition, or null when it cannot be found */
	File resolveOtherFile(int edition, String[] editionPath);

	/** @return the edition that follows the given one */
	int nextEdition(int edition);

	/** @return the edition that comes before the given one */
	int previousEdition(int edition);
}
