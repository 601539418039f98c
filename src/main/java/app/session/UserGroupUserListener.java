/*
 * Reconciles the users of one group. Sources are TSUserGroupUser entries and targets are VPUser
 * rows, matched by user id. Adding loads the user and puts it in the group; removal goes ahead
 * only for users listed in the group's dissociationUsers. Either way, the group's project links
 * are scanned once to gather tasifier project ids, whether any project is a publisher, and
 * ueXceler twIds. The one user is then rescheduled, notified and reported with a single call each.
 */
package app.session;

import com.vp.vpserver.client.model.teamworkserver.TSUserGroup;
import com.vp.vpserver.client.model.teamworkserver.TSUserGroupUser;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserDAO;
import com.vp.vpserver.server.model.VPUserGroup;
import com.vp.vpserver.server.model.VPUserGroup_TWProject;
import com.vp.vpserver.server.uexceler.rest.ProjectResource;

import java.util.ArrayList;
import java.util.List;

import org.orm.PersistentException;

import app.project.MembershipListener;
import app.report.ProjectTaskScheduler;
import app.notify.BackgroundServices;

class UserGroupUserListener implements MembershipListener
{
	final ProjectSync owner;
	final TSUserGroup group;
	final VPUserGroup userGroup;

	UserGroupUserListener(ProjectSync owner, TSUserGroup group, VPUserGroup userGroup)
	{
		this.owner = owner;
		this.group = group;
		this.userGroup = userGroup;
	}

	/**
	 * Only takes the user out of the group's set; the user row itself is not deleted here.
	 */
	public void removeGroupUser(VPUser user) throws PersistentException 
	{
		boolean found = false;
		if (group.dissociationUsers != null)
			for (TSUserGroupUser groupUser : group.dissociationUsers)
				if (groupUser.getUserId() == user.getId())
				{
					found = true;
					break;
				}
		if (!found)
			return;
		userGroup.users.remove(user);
		List<Integer> projects = new ArrayList<Integer>();
		boolean hasPublisher = false;
		List<String> projectsTwIds = new ArrayList<String>();
		// Example: with links to project A (tasifier, ueXceler) and project B (publisher),
		// projects holds A's id, hasPublisher becomes true and projectsTwIds holds A's twId, so
		// the scheduler, the notification and the report each run once.
		for (VPUserGroup_TWProject vpgp : userGroup.vPUserGroup_TWProject.toArray())
		{
			TWProject project = vpgp.gettWProject();
			if (project != null && project.getTasifier())
				projects.add(project.getProjectId());
			if (project != null && project.getPublisher())
				hasPublisher = true;
			if (project != null && project.getUeXceler())
				projectsTwIds.add(project.getTwId());
		}
		// Empty lists and a false flag skip their calls entirely.
		if (!projects.isEmpty())
			new ProjectTaskScheduler(user.getInfo().getUserInfoId(), null)
			.schedule(projects.toArray(new Integer[projects.size()]));
		if (hasPublisher)
			BackgroundServices.getInstance().notifyUser(user.getInfo().getUserInfoId());
		if (!projectsTwIds.isEmpty())
			ProjectResource.memberProjectChanged(user.getInfo().getUserInfoId(), 
					false, projectsTwIds.toArray(new String[projectsTwIds.size()]));
	}

	/**
	 * Unlike removal, there is no dissociation check: every source entry that reaches add is
	 * loaded and added.
	 */
	public void addGroupUser(TSUserGroupUser groupUser) throws PersistentException 
	{
		VPUser user = VPUserDAO.loadVPUserByORMID(groupUser.getUserId());		
		userGroup.users.add(user);
		List<Integer> projects = new ArrayList<Integer>();
		boolean hasPublisher = false;
		List<String> projectsTwIds = new ArrayList<String>();
		for (VPUserGroup_TWProject vpgp : userGroup.vPUserGroup_TWProject.toArray())
		{
			TWProject project = vpgp.gettWProject();
			if (project != null && project.getTasifier())
				projects.add(project.getProjectId());
			if (project != null && project.getPublisher())
				hasPublisher = true;
			if (project != null && project.getUeXceler())
				projectsTwIds.add(project.getTwId());
		}
		if (!projects.isEmpty())
			new ProjectTaskScheduler(user.getInfo().getUserInfoId(), null)
			.schedule(projects.toArray(new Integer[projects.size()]));
		if (hasPublisher)
			BackgroundServices.getInstance().notifyUser(user.getInfo().getUserInfoId());
		if (!projectsTwIds.isEmpty())
			ProjectResource.memberProjectChanged(user.getInfo().getUserInfoId(), 
					true, projectsTwIds.toArray(new String[projectsTwIds.size()]));
	}

	/**
	 * The body is empty, so update leaves a matched user unchanged.
	 */
	public void initGroupUser(VPUser user, TSUserGroupUser groupUser)
	{
	}

	public boolean matchesGroupUser(VPUser user, TSUserGroupUser groupUser)
	{
		return user.getId() == groupUser.getUserId();
	}

	@Override
	public void update(Object target, Object source) 
	{
		initGroupUser((VPUser) target, (TSUserGroupUser) source);
	}

	@Override
	public boolean equals(Object target, Object source) 
	{
		return matchesGroupUser((VPUser) target, (TSUserGroupUser) source);
	}

	@Override
	public void add(Object source) throws PersistentException 
	{
		addGroupUser((TSUserGroupUser) source);
	}

	@Override
	public void remove(Object target) throws PersistentException 
	{
		removeGroupUser((VPUser) target);
	}	
}
