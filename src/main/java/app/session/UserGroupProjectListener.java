/*
 * Reconciles one user group's project links. Sources are TSUserProject entries and targets are
 * VPUserGroup_TWProject rows, matched by project id. Adding creates a link to the loaded project,
 * stamps its commit, appends it to both the group's link set and the caller's projects list, and
 * on cloud or embedded instances charges disk usage. Removing refunds that usage, records the
 * group's twId against the project's twId in twIdMap, runs ProjectUpdater and deletes the link.
 * Both paths then reschedule tasks, notify members and report to ProjectResource for each group
 * member, according to the project's flags.
 */
package app.session;

import com.vp.vpserver.client.model.teamworkserver.TSUserProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserGroup;
import com.vp.vpserver.server.model.VPUserGroup_TWProject;
import com.vp.vpserver.server.model.VPUserGroup_TWProjectDAO;
import com.vp.vpserver.server.uexceler.rest.ProjectResource;

import java.util.HashMap;
import java.util.List;

import org.orm.PersistentException;

import app.project.MembershipListener;
import app.project.InstanceConfig;
import app.report.ProjectTaskScheduler;
import app.notify.BackgroundServices;
import lib.units.SizeUnits;

class UserGroupProjectListener implements MembershipListener
{
	final ProjectSync owner;
	/**
	 * Filled only on removal and keyed by the group's twId, so removing several links of one group
	 * leaves only the last project twId.
	 */
	final HashMap twIdMap;
	final VPUserGroup userGroup;
	/**
	 * Receives each new link in addition to the group's own link set.
	 */
	final List projects;
	
	UserGroupProjectListener(ProjectSync owner, HashMap twIdMap, VPUserGroup userGroup,
			List projects)
	{
		this.owner = owner;
		this.twIdMap = twIdMap;
		this.userGroup = userGroup;
		this.projects = projects;
	}
	
	public void removeGroupProject(VPUserGroup_TWProject vpgp) throws PersistentException 
	{
		// On cloud or embedded instances each link counts SizeUnits.toKilobytes(1024L) against the
		// project. The amount is subtracted here and added in addGroupProject, so the two amounts
		// must stay equal.
		if (InstanceConfig.isCloudOrEmbedded() && vpgp.gettWProject() != null)
		{
			long usedStorageSize = SizeUnits.toKilobytes(1024L);
			InstanceConfig.getInstance().getEmbeddedServer().accumulateProjectDiskUsage(vpgp.gettWProject(), -usedStorageSize, 
					'p', true);
		}
		// A link without a project gives 0, which skips task scheduling.
		int projectId = vpgp.gettWProject() != null ? vpgp.gettWProject().getProjectId() : 0;
		if (vpgp.gettWProject() != null)
			twIdMap.put(vpgp.getvPUserGroup().getTwId(), vpgp.gettWProject().getTwId());
		// ProjectUpdater sees the link while it still exists, since the deletion comes last.
		new ProjectUpdater(vpgp.gettWProject()).update(vpgp);
		if (projectId > 0 && vpgp.gettWProject().getTasifier())
			for (VPUser user : vpgp.getvPUserGroup().users.toArray())
				new ProjectTaskScheduler(user.getInfo().getUserInfoId(), null)
				.schedule(new Integer[] { projectId });
		if (vpgp.gettWProject() != null && vpgp.gettWProject().getPublisher())
			for (VPUser user : vpgp.getvPUserGroup().users.toArray())
				BackgroundServices.getInstance()
				.notifyUser(user.getInfo().getUserInfoId());
		if (vpgp.gettWProject() != null && vpgp.gettWProject().getUeXceler())
			for (VPUser user : vpgp.getvPUserGroup().users.toArray())
				ProjectResource.memberProjectChanged(user.getInfo().getUserInfoId(), 
						false, vpgp.gettWProject() != null ? vpgp.gettWProject().getTwId() : null);
		VPUserGroup_TWProjectDAO.deleteAndDissociate(vpgp);
	}

	public void addGroupProject(TSUserProject project) throws PersistentException 
	{
		VPUserGroup_TWProject vpgp = VPUserGroup_TWProjectDAO.createVPUserGroup_TWProject();
		vpgp.settWProject(TWProjectDAO.loadTWProjectByORMID(project.getId()));
		setGroupProjectCommit(vpgp, project);
		userGroup.vPUserGroup_TWProject.add(vpgp);
		projects.add(vpgp);
		// Mirrors the refund in removeGroupProject using the same amount, so that an add followed
		// by a remove nets to zero.
		if (InstanceConfig.isCloudOrEmbedded() && vpgp.gettWProject() != null)
		{
			long usedStorageSize = SizeUnits.toKilobytes(1024L);
			InstanceConfig.getInstance().getEmbeddedServer().accumulateProjectDiskUsage(vpgp.gettWProject(), usedStorageSize, 
					'p', true);
		}
		int projectId = vpgp.gettWProject() != null ? vpgp.gettWProject().getProjectId() : 0;
		if (projectId > 0 && vpgp.gettWProject().getTasifier())
			for (VPUser user : vpgp.getvPUserGroup().users.toArray())
				new ProjectTaskScheduler(user.getInfo().getUserInfoId(), null)
				.schedule(new Integer[] { projectId });
		// The publisher and ueXceler flags are read from the loaded project without a null check,
		// so the project must exist for these steps.
		if (vpgp.gettWProject().getPublisher())
			for (VPUser user : vpgp.getvPUserGroup().users.toArray())
				BackgroundServices.getInstance().notifyUser(user.getInfo().getUserInfoId());
		if (vpgp.gettWProject().getUeXceler())
			for (VPUser user : vpgp.getvPUserGroup().users.toArray())
				ProjectResource.memberProjectChanged(user.getInfo().getUserInfoId(), 
						true, vpgp.gettWProject() != null ? vpgp.gettWProject().getTwId() : null);
	}

	public void setGroupProjectCommit(VPUserGroup_TWProject vpgp, TSUserProject project)
	{
		vpgp.setUpdateProject(project.getCommit());
	}

	/**
	 * Matches on project id only, because every link handled here belongs to the same group.
	 */
	public boolean matchesGroupProject(VPUserGroup_TWProject vpgp, TSUserProject project)
	{
		return vpgp.gettWProject().getId() == project.getId();
	}

	@Override
	public void update(Object target, Object source) 
	{
		setGroupProjectCommit((VPUserGroup_TWProject) target, 
				(TSUserProject) source);
	}

	@Override
	public boolean equals(Object target, Object source) 
	{
		return matchesGroupProject((VPUserGroup_TWProject) target, 
				(TSUserProject) source);
	}

	@Override
	public void add(Object source) throws PersistentException 
	{
		addGroupProject((TSUserProject) source);
	}

	@Override
	public void remove(Object target) throws PersistentException 
	{
		removeGroupProject((VPUserGroup_TWProject) target);
	}
}
