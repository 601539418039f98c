package app.user;

import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWBranchCriteria;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectCriteria;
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
 * The repository of the current organization as {@link app.branch.BranchManager} and the commits
 * of {@link DiagramLookup} work on it: project folders below the organization's repository
 * folder, and the files of revisions (editions) as the sessions may read them.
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

	/**
	 * @param editionPath the name of a branch or tag of the project in its first slot; null there
	 * for the trunk
	 * @return null also when the session may not read it or the database can't be read (which is
	 * logged)
	 */
	@Override
	public ProjectHandle findProjectHandle(LicenseHolder holder, String projectName, String[] editionPath)
	{
		try
		{
			TWProjectCriteria criteria = new TWProjectCriteria();
			criteria.Name.eq(projectName);
			criteria.Deleted.eq(false);
			TWProject project = criteria.uniqueTWProject();
			if (project == null)
			{
				return null;
			}
			String twId = project.getTwId();
			if (editionPath != null && editionPath.length > 0 && editionPath[0] != null)
			{
				TWBranchCriteria branches = new TWBranchCriteria();
				branches.createTWProjectCriteria().Id.eq(project.getId());
				branches.BranchName.eq(editionPath[0]);
				branches.Delete.eq(false);
				TWBranch branch = branches.uniqueTWBranch();
				if (branch == null)
				{
					return null;
				}
				twId = branch.getTwId();
			}
			return DiagramLookup.getInstance().accessibleProject(holder, twId, new String[1]);
		}
		catch (PersistentException e)
		{
			Log2.error(e);
			return null;
		}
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

	/**
	 * The revision files are found by their revision record, so the revision the source reads is
	 * not needed.
	 *
	 * @return the file of the edition with that extension; null when there is none
	 */
	@Override
	public File getRevisionFile(LicenseHolder holder, String projectName, String extension, long revision, int edition, String[] editionPath) throws PersistentException
	{
		ProjectHandle project = findProjectHandle(holder, projectName, editionPath);
		return project == null ? null : DiagramLookup.revisionFile(project, edition, extension, new String[1]);
	}

	/** @return the change set (name.v&lt;edition&gt;.dif) of the edition; null when there is none */
	@Override
	public File getRevisionDataFile(LicenseHolder holder, String projectName, long revision, int edition, String[] editionPath) throws PersistentException
	{
		return getRevisionFile(holder, projectName, "dif", revision, edition, editionPath);
	}

	/** The files are read anew from the repository each time; no project is held open. */
	@Override
	public boolean requiresReopen()
	{
		return false;
	}
}
