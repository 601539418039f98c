package app.user;

import com.vp.vpserver.server.model.TWProjectRevisionCriteria;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.hibernate.criterion.Projections;
import org.orm.PersistentException;

import app.command.TeamworkService;
import app.project.InstanceConfig;
import app.repository.ProjectHandle;
import core.log.Log2;
import lib.naming.NameValidator;

/**
 * The repository of the current organization as {@link app.branch.BranchManager} works on it when
 * {@link DiagramLookup} creates a branch: project folders below the organization's repository
 * folder, and the project files of revisions as the sessions may read them. Finding projects by
 * name and reading edition files is not part of branch creation and is not served here.
 */
class SessionRepository implements TeamworkService
{
	@Override
	public String getServerHome()
	{
		return InstanceConfig.getCurrentOrganization().getRepositoryFolder();
	}

	@Override
	public String getProjectPath(String projectDir)
	{
		return NameValidator.resolvePath(projectDir, getServerHome(), false);
	}

	@Override
	public void createProjectDirectory(String projectDir, String copyFrom, String[] error, String[] dir)
	{
		File folder = new File(getProjectPath(projectDir));
		if (!folder.isDirectory() && !folder.mkdirs())
		{
			error[0] = "Cannot create the folder " + projectDir + " for a copy of " + copyFrom + ".";
			return;
		}
		dir[0] = folder.getAbsolutePath();
	}

	@Override
	public File getProjectFile(LicenseHolder holder, String projectId, String[] error) throws PersistentException
	{
		return DiagramLookup.getInstance().findProjectFile(holder, projectId, error);
	}

	/**
	 * @return the check-in time of the first revision, 0 when there is none or the database can't
	 * be read (which is logged)
	 */
	@Override
	public long getProjectSmallestDateTime(ProjectHandle project)
	{
		try
		{
			TWProjectRevisionCriteria criteria = DiagramLookup.revisionCriteria(project);
			criteria.setProjection(Projections.min("CheckInTime"));
			Object time = criteria.uniqueResult();
			return time instanceof Date ? ((Date) time).getTime() : 0L;
		}
		catch (PersistentException e)
		{
			Log2.error(e);
			return 0L;
		}
	}

	/**
	 * The revision files are found by their revision record, so the lower bound is not needed.
	 */
	@Override
	public File getFileForVersion(LicenseHolder holder, String projectId, long smallestDateTime, int revision, String[] error) throws PersistentException
	{
		return DiagramLookup.getInstance().findProjectFile(holder, projectId, revision, error);
	}

	@Override
	public ProjectHandle findProjectHandle(LicenseHolder holder, String projectName, String[] editionPath)
	{
		throw new UnsupportedOperationException("Projects are not looked up by name when a branch is created");
	}

	/**
	 * @return the revision numbers from fromRevision on, ascending; none when the project is null
	 * or the database can't be read (which is logged)
	 */
	@Override
	public int[] getRevisions(ProjectHandle project, int fromRevision)
	{
		if (project == null)
		{
			return new int[0];
		}
		try
		{
			TWProjectRevisionCriteria criteria = DiagramLookup.revisionCriteria(project);
			criteria.Revision.ge(fromRevision);
			criteria.Revision.order(true);
			criteria.setProjection(Projections.property("Revision"));
			List<?> rows = criteria.list();
			int[] revisions = new int[rows.size()];
			for (int i = 0; i < revisions.length; i++)
			{
				revisions[i] = ((Number) rows.get(i)).intValue();
			}
			return revisions;
		}
		catch (PersistentException e)
		{
			Log2.error(e);
			return new int[0];
		}
	}

	@Override
	public File getRevisionFile(LicenseHolder holder, String projectName, String extension, long revision, int edition, String[] editionPath)
	{
		throw new UnsupportedOperationException("Edition files are not read when a branch is created");
	}

	@Override
	public File getRevisionDataFile(LicenseHolder holder, String projectName, long revision, int edition, String[] editionPath)
	{
		throw new UnsupportedOperationException("Edition files are not read when a branch is created");
	}

	@Override
	public boolean requiresReopen()
	{
		throw new UnsupportedOperationException("Open projects are not read when a branch is created");
	}
}
