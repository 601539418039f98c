package app.command;

import java.io.File;

import org.orm.PersistentException;

import app.repository.ProjectHandle;
import app.user.LicenseHolder;

/**
 * The repository side of the teamwork server as the project, user, log, history and branch
 * helpers see it: where projects live on disk and which files hold which revision. The
 * out-parameters of type String[] receive an error message in their first element.
 */
public interface TeamworkService
{
	/**
	 * @return the folder that project directories are relative to
	 */
	String getServerHome();

	/**
	 * @return the absolute path of a project directory given relative to the server home
	 */
	String getProjectPath(String projectDir);

	/**
	 * Creates a project directory under the server home; dir[0] receives its absolute path.
	 *
	 * @param copyFrom name of the project the new directory is made for
	 */
	void createProjectDirectory(String projectDir, String copyFrom, String[] error, String[] dir);

	/**
	 * @return the latest project file of a project, or null with error[0] set
	 */
	File getProjectFile(LicenseHolder holder, String projectId, String[] error) throws PersistentException;

	/**
	 * @return the time of the project's first revision, the lower bound for revision lookups
	 */
	long getProjectSmallestDateTime(ProjectHandle project);

	/**
	 * @return the project file of one revision, or null with error[0] set
	 */
	File getFileForVersion(LicenseHolder holder, String projectId, long smallestDateTime, int revision, String[] error) throws PersistentException;

	/**
	 * @param editionPath the path of the edition within the project, or an empty slot
	 * @return the project with the given name as the holder sees it, or null
	 */
	ProjectHandle findProjectHandle(LicenseHolder holder, String projectName, String[] editionPath);

	/**
	 * @return the revisions of a project from the given one on, in ascending order
	 */
	int[] getRevisions(ProjectHandle project, int fromRevision);

	/**
	 * @return the file of the given extension holding one edition of a revision
	 */
	File getRevisionFile(LicenseHolder holder, String projectName, String extension, long revision, int edition, String[] editionPath) throws PersistentException;

	/**
	 * @return the data file (the change set) of one edition of a revision
	 */
	File getRevisionDataFile(LicenseHolder holder, String projectName, long revision, int edition, String[] editionPath) throws PersistentException;

	/**
	 * @return whether open projects must be reopened from their files before they are read
	 */
	boolean requiresReopen();
}
