package app.session;

import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.TWProjectWatcher;
import com.vp.vpserver.server.model.TWProjectWatcherSetCollection;
import com.vp.vpserver.server.model.TWPublisherViewerSetCollection;
import com.vp.vpserver.server.model.VPUserGroup_TWProject;
import com.vp.vpserver.server.model.VPUserGroup_TWProjectDAO;
import com.vp.vpserver.server.model.VPUserGroup_TWProjectSetCollection;
import com.vp.vpserver.server.model.VPUser_TWProject;
import com.vp.vpserver.server.model.VPUser_TWProjectDAO;
import com.vp.vpserver.server.model.VPUser_TWProjectSetCollection;

import org.orm.PersistentException;

import app.project.InstanceConfig;

/**
 * The settings of a project (its trunk) as they are saved: display name, feature flags, members,
 * watchers. A user or group that joins the project joins its branches that are not deleted too,
 * and leaves them with it.
 */
public class ProjectSaveContext extends SaveContext
{
	private final TWProject project;

	public ProjectSaveContext(TWProject project)
	{
		this.project = project;
	}

	/** The database id of the project. */
	public int getId()
	{
		return project.getId();
	}

	@Override
	public TWProject getProject()
	{
		return project;
	}

	@Override
	public TWBranch[] getBranches()
	{
		return project.tWBranch.toArray();
	}

	/** Sets the name the project is shown with. */
	@Override
	public void setProjectName(String name)
	{
		project.setDisplayName(name);
	}

	/** Sets the project's description. */
	@Override
	public void setDescription(String description)
	{
		project.setDescription(description);
	}

	@Override
	public VPUser_TWProjectSetCollection getUserProjects()
	{
		return project.vPUser_TWProject;
	}

	@Override
	public TWProjectWatcherSetCollection getWatchers()
	{
		return project.projectWatchers;
	}

	@Override
	public TWPublisherViewerSetCollection getPublishers()
	{
		return project.publisherViewers;
	}

	@Override
	public VPUserGroup_TWProjectSetCollection getGroupProjects()
	{
		return project.vPUserGroup_TWProject;
	}

	/**
	 * Stores the project.
	 * 
	 * @return whether it is stored and not deleted, so that the changes may be committed
	 */
	@Override
	public boolean save() throws PersistentException
	{
		return !project.getDeleted() && TWProjectDAO.save(project);
	}

	/**
	 * A user's membership of the project ends (the caller deletes it): it leaves the project's
	 * members, and the user's memberships of the project's branches are deleted.
	 */
	@Override
	public void removeUserProject(VPUser_TWProject projectInfo) throws PersistentException
	{
		project.vPUser_TWProject.remove(projectInfo);
		if (projectInfo.getvPUser() == null)
		{
			return;
		}
		for (TWBranch branch : project.tWBranch.toArray())
		{
			for (VPUser_TWProject membership : branch.vPUser_TWProjects.toArray())
			{
				if (membership != projectInfo && membership.getvPUser() == projectInfo.getvPUser())
				{
					VPUser_TWProjectDAO.deleteAndDissociate(membership);
				}
			}
		}
	}

	/**
	 * A group's membership of the project ends (the caller deletes it): it leaves the project's
	 * members, and the group's memberships of the project's branches are deleted.
	 */
	@Override
	public void removeGroupProject(VPUserGroup_TWProject groupProject) throws PersistentException
	{
		project.vPUserGroup_TWProject.remove(groupProject);
		if (groupProject.getvPUserGroup() == null)
		{
			return;
		}
		for (TWBranch branch : project.tWBranch.toArray())
		{
			for (VPUserGroup_TWProject membership : branch.vPUserGroup_TWProjects.toArray())
			{
				if (membership != groupProject && membership.getvPUserGroup() == groupProject.getvPUserGroup())
				{
					VPUserGroup_TWProjectDAO.deleteAndDissociate(membership);
				}
			}
		}
	}

	@Override
	public void addWatcher(TWProjectWatcher watcher) throws PersistentException
	{
		project.projectWatchers.add(watcher);
	}

	/**
	 * Records the storage (in KB) that the changed memberships take, on cloud and embedded
	 * servers, in the caller's open transaction.
	 */
	@Override
	public void accumulateDiskUsage(long kilobytes)
	{
		if (InstanceConfig.isCloudOrEmbedded() && kilobytes != 0)
		{
			InstanceConfig.getInstance().getEmbeddedServer().accumulateProjectDiskUsage(project, kilobytes, 'p', true);
		}
	}

	/** Turns the project's task management (Tasifier) on or off. */
	@Override
	public void setTasifier(boolean tasifier)
	{
		project.setTasifier(tasifier);
	}

	/**
	 * A user has joined the project: the user joins its branches that are not deleted, with the
	 * right to commit as given.
	 */
	@Override
	public void userJoined(int vpUserId, boolean commit) throws PersistentException
	{
		VPUser_TWProject joined = null;
		for (VPUser_TWProject membership : project.vPUser_TWProject.toArray())
		{
			if (membership.getvPUser() != null && membership.getvPUser().getId() == vpUserId)
			{
				joined = membership;
			}
		}
		if (joined == null)
		{
			return;
		}
		for (TWBranch branch : project.tWBranch.toArray())
		{
			if (branch.getDelete() || hasUser(branch, vpUserId))
			{
				continue;
			}
			VPUser_TWProject membership = VPUser_TWProjectDAO.createVPUser_TWProject();
			membership.setvPUser(joined.getvPUser());
			membership.setUpdateProject(commit);
			branch.vPUser_TWProjects.add(membership);
		}
	}

	/**
	 * A user group (of the id given) has joined the project: the group joins its branches that are
	 * not deleted, with the right to commit as given.
	 */
	@Override
	public void groupJoined(int groupId, boolean commit) throws PersistentException
	{
		VPUserGroup_TWProject joined = null;
		for (VPUserGroup_TWProject membership : project.vPUserGroup_TWProject.toArray())
		{
			if (membership.getvPUserGroup() != null && membership.getvPUserGroup().getId() == groupId)
			{
				joined = membership;
			}
		}
		if (joined == null)
		{
			return;
		}
		for (TWBranch branch : project.tWBranch.toArray())
		{
			if (branch.getDelete() || hasGroup(branch, groupId))
			{
				continue;
			}
			VPUserGroup_TWProject membership = VPUserGroup_TWProjectDAO.createVPUserGroup_TWProject();
			membership.setvPUserGroup(joined.getvPUserGroup());
			membership.setUpdateProject(commit);
			branch.vPUserGroup_TWProjects.add(membership);
		}
	}

	/** Sets whether the user may commit to the project: any permission other than 0 allows it. */
	@Override
	public void setPermission(int vpUserId, short permission) throws PersistentException
	{
		for (VPUser_TWProject membership : project.vPUser_TWProject.toArray())
		{
			if (membership.getvPUser() != null && membership.getvPUser().getId() == vpUserId)
			{
				membership.setUpdateProject(permission != 0);
			}
		}
	}

	/** Turns the project's user experience modelling (UeXceler) on or off. */
	@Override
	public void setUeXceler(boolean ueXceler)
	{
		project.setUeXceler(ueXceler);
	}

	/**
	 * @return 0 when the project is deleted, 2 when some member may commit to it, otherwise 1
	 */
	@Override
	public int getAccessLevel()
	{
		if (project.getDeleted())
		{
			return 0;
		}
		for (VPUser_TWProject membership : project.vPUser_TWProject.toArray())
		{
			if (membership.getUpdateProject())
			{
				return 2;
			}
		}
		for (VPUserGroup_TWProject membership : project.vPUserGroup_TWProject.toArray())
		{
			if (membership.getUpdateProject())
			{
				return 2;
			}
		}
		return 1;
	}

	private static boolean hasUser(TWBranch branch, int vpUserId)
	{
		for (VPUser_TWProject membership : branch.vPUser_TWProjects.toArray())
		{
			if (membership.getvPUser() != null && membership.getvPUser().getId() == vpUserId)
			{
				return true;
			}
		}
		return false;
	}

	private static boolean hasGroup(TWBranch branch, int groupId)
	{
		for (VPUserGroup_TWProject membership : branch.vPUserGroup_TWProjects.toArray())
		{
			if (membership.getvPUserGroup() != null && membership.getvPUserGroup().getId() == groupId)
			{
				return true;
			}
		}
		return false;
	}
}
