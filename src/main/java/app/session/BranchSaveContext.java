package app.session;

import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWBranchDAO;
import com.vp.vpserver.server.model.TWProjectWatcher;
import com.vp.vpserver.server.model.TWProjectWatcherSetCollection;
import com.vp.vpserver.server.model.TWPublisherViewerSetCollection;
import com.vp.vpserver.server.model.VPUserGroup_TWProject;
import com.vp.vpserver.server.model.VPUserGroup_TWProjectSetCollection;
import com.vp.vpserver.server.model.VPUser_TWProject;
import com.vp.vpserver.server.model.VPUser_TWProjectSetCollection;

import org.orm.PersistentException;

import app.project.InstanceConfig;

/**
 * The settings of one branch (or tag) as they are saved: its members. The display name, the
 * feature flags and the watchers are the project's, so a branch's save leaves them alone.
 */
public class BranchSaveContext extends SaveContext
{
	private final TWBranch branch;

	public BranchSaveContext(TWBranch branch)
	{
		this.branch = branch;
	}

	@Override
	public TWProject getProject()
	{
		return branch.gettWProject();
	}

	/** None: a branch has no branches of its own. */
	@Override
	public TWBranch[] getBranches()
	{
		return new TWBranch[0];
	}

	/** Leaves the name alone: the name shown is the project's. */
	@Override
	public void setProjectName(String name)
	{
	}

	/** Leaves the description alone: it is the project's. */
	@Override
	public void setDescription(String description)
	{
	}

	@Override
	public VPUser_TWProjectSetCollection getUserProjects()
	{
		return branch.vPUser_TWProjects;
	}

	/** @return null: watchers are kept for the project, not for its branches */
	@Override
	public TWProjectWatcherSetCollection getWatchers()
	{
		return null;
	}

	@Override
	public TWPublisherViewerSetCollection getPublishers()
	{
		return branch.publisherViewers;
	}

	@Override
	public VPUserGroup_TWProjectSetCollection getGroupProjects()
	{
		return branch.vPUserGroup_TWProjects;
	}

	/**
	 * Stores the branch.
	 * 
	 * @return whether it is stored and not deleted, so that the changes may be committed
	 */
	@Override
	public boolean save() throws PersistentException
	{
		return !branch.getDelete() && TWBranchDAO.save(branch);
	}

	/** A user's membership of the branch ends (the caller deletes it): it leaves the members. */
	@Override
	public void removeUserProject(VPUser_TWProject projectInfo) throws PersistentException
	{
		branch.vPUser_TWProjects.remove(projectInfo);
	}

	/** A group's membership of the branch ends (the caller deletes it): it leaves the members. */
	@Override
	public void removeGroupProject(VPUserGroup_TWProject groupProject) throws PersistentException
	{
		branch.vPUserGroup_TWProjects.remove(groupProject);
	}

	/** The watcher watches the branch's project. */
	@Override
	public void addWatcher(TWProjectWatcher watcher) throws PersistentException
	{
		branch.gettWProject().projectWatchers.add(watcher);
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
			InstanceConfig.getInstance().getEmbeddedServer().accumulateBranchDiskUsage(branch, kilobytes, 'p', true);
		}
	}

	/** Leaves the task management flag alone: it is the project's. */
	@Override
	public void setTasifier(boolean tasifier)
	{
	}

	/** Nothing more to do when a user joins a branch: the membership is the branch's own. */
	@Override
	public void userJoined(int vpUserId, boolean commit)
	{
	}

	/** Nothing more to do when a group joins a branch: the membership is the branch's own. */
	@Override
	public void groupJoined(int groupId, boolean commit)
	{
	}

	/** Sets whether the user may commit to the branch: any permission other than 0 allows it. */
	@Override
	public void setPermission(int vpUserId, short permission) throws PersistentException
	{
		for (VPUser_TWProject membership : branch.vPUser_TWProjects.toArray())
		{
			if (membership.getvPUser() != null && membership.getvPUser().getId() == vpUserId)
			{
				membership.setUpdateProject(permission != 0);
			}
		}
	}

	/** Leaves the UeXceler flag alone: it is the project's. */
	@Override
	public void setUeXceler(boolean ueXceler)
	{
	}

	/**
	 * @return 0 when the branch is deleted, 2 when some member may commit to it, otherwise 1
	 */
	@Override
	public int getAccessLevel()
	{
		if (branch.getDelete())
		{
			return 0;
		}
		for (VPUser_TWProject membership : branch.vPUser_TWProjects.toArray())
		{
			if (membership.getUpdateProject())
			{
				return 2;
			}
		}
		for (VPUserGroup_TWProject membership : branch.vPUserGroup_TWProjects.toArray())
		{
			if (membership.getUpdateProject())
			{
				return 2;
			}
		}
		return 1;
	}
}
