/*
 * Adapts a user's project access links to requested project access entries, so that a membership
 * sync can remove, add, update and match them. remove drops a link only for projects whose twId is
 * in allowedTwIds, records the user-to-project twId pair in the shared map and marks the project
 * as modified. add builds a new link for the requested project and fills its permissions through
 * update. It then attaches the link to the user and to addedProjects, and notifies each feature
 * the project has enabled. equals pairs a link with a request by project twId.
 */
package com.vp.vpserver.server.admin.rest;

import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUser_TWProject;
import com.vp.vpserver.server.model.VPUser_TWProjectDAO;
import com.vp.vpserver.server.scrum.rest.ScClientController;
import com.vp.vpserver.shared.admin.AdAccessProjectDTO;
import com.vp.vpserver.shared.admin.AdClientPermission;

import java.util.HashMap;
import java.util.List;

import org.orm.PersistentException;

import app.project.MembershipListener;
import app.project.InstanceConfig;
import app.sync.ProjectSessionRegistry;
import app.notify.BackgroundServices;
import app.report.ProjectTaskScheduler;
import app.session.ProjectAccess;

import lib.units.SizeUnits;

class MemberResource$2 implements MembershipListener<VPUser_TWProject, AdAccessProjectDTO>
{
	MemberResource$2( MemberResource memberResource, List allowedTwIds, HashMap projectTwIdsByUser, VPUser vPUser, List addedProjects )
	{
		this.memberResource = memberResource;
		this.allowedTwIds = allowedTwIds;
		this.projectTwIdsByUser = projectTwIdsByUser;
		this.user = vPUser;
		this.addedProjects = addedProjects;
	}

	@Override
	public void remove( VPUser_TWProject vPUser_TWProject )
		throws PersistentException
	{
		// Links to projects outside allowedTwIds are left untouched, so the removal only reaches
		// the listed projects.
		if ( !allowedTwIds.contains( vPUser_TWProject.gettWProject().getTwId() ) )
			return;
		// The twIds and the project id are read before removeAccess runs, so the map entry and the
		// notification below use values taken from the link as it was before removal.
		String userTwId = vPUser_TWProject.getvPUser().getTwId();
		String projectTwId = vPUser_TWProject.gettWProject().getTwId();
		int projectId = vPUser_TWProject.gettWProject().getProjectId();
		ProjectAccess.removeAccess( vPUser_TWProject );
		// HashMap.put replaces any earlier value, so if one user loses several projects, only the
		// last removed project's twId stays under that user's twId.
		projectTwIdsByUser.put( userTwId, projectTwId );
		ProjectSessionRegistry.getInstance().notifyProjectModified( projectId );
	}

	@Override
	public void add( AdAccessProjectDTO adAccessProjectDTO )
		throws PersistentException
	{
		// The new link gets its project from the requested twId, then update copies the commit
		// flag and client permissions onto it before it joins the user's collection.
		VPUser_TWProject vPUser_TWProject = VPUser_TWProjectDAO.createVPUser_TWProject();
		vPUser_TWProject.settWProject( TWProjectDAO.loadByTwId( adAccessProjectDTO.getTwId() ) );
		update( vPUser_TWProject, adAccessProjectDTO );
		user.vPUser_TWProject.add( vPUser_TWProject );
		// addedProjects collects every link created here, so the caller holding the list sees what
		// this pass added.
		addedProjects.add( vPUser_TWProject );
		// Each enabled feature gets its own notification; a project with both tasifier and scrum
		// set triggers the task scheduler and the scrum controller.
		if ( vPUser_TWProject.gettWProject().getTasifier() )
		{
			new ProjectTaskScheduler( vPUser_TWProject.getvPUser()
					.getInfo().getUserInfoId(), null )
					.schedule( new Integer[]
					{ Integer.valueOf( vPUser_TWProject.gettWProject()
							.getProjectId() ) } );
		}
		if ( vPUser_TWProject.gettWProject().getPublisher() )
		{
			BackgroundServices.getInstance().notifyUser(
					vPUser_TWProject.getvPUser().getInfo().getUserInfoId() );
		}
		if ( vPUser_TWProject.gettWProject().getUeXceler() )
		{
			// The true flag marks an addition; the group listener passes false when it removes
			// memberships.
			com.vp.vpserver.server.uexceler.rest.ProjectResource.memberProjectChanged(
							vPUser_TWProject.getvPUser().getInfo()
							.getUserInfoId(), true,
							vPUser_TWProject.gettWProject().getTwId() );
		}
		if ( vPUser_TWProject.gettWProject().getScrum() )
		{
			ScClientController.instance().projectMemberChanged(
					vPUser_TWProject.gettWProject().getProjectId() );
		}
		ProjectSessionRegistry.getInstance().notifyProjectModified(
				vPUser_TWProject.gettWProject().getProjectId() );
		// Only cloud or embedded instances charge the project's disk usage with the converted
		// size.
		if ( InstanceConfig.isCloudOrEmbedded() )
		{
			long oneSizeCount = SizeUnits.toKilobytes( 512L );
			InstanceConfig.getInstance().getEmbeddedServer().accumulateProjectDiskUsage(
					vPUser_TWProject.gettWProject(), oneSizeCount,
					'p', true );
		}
	}

	@Override
	public void update( VPUser_TWProject vPUser_TWProject,
			AdAccessProjectDTO adAccessProjectDTO )
	{
		// Flags are copied one to one from the request, so a false in the request clears the
		// matching flag on an existing link.
		vPUser_TWProject.setUpdateProject( adAccessProjectDTO.isCommit() );
		AdClientPermission adClientPermission = adAccessProjectDTO
				.getProjectUserClientPermission();
		vPUser_TWProject.setAllowAccessLockedContent( adClientPermission
				.isAccessLockedContent() );
		vPUser_TWProject.setManageReferenceProject( adClientPermission
				.isManageReferenceProject() );
		vPUser_TWProject.setChangeProjectOptions( adClientPermission
				.isChangeProjectOptions() );
		vPUser_TWProject.setConfigProjectStereotype( adClientPermission
				.isConfigureProjectStereotypes() );
		vPUser_TWProject.setConfigDefaultTaggedValues( adClientPermission
				.isConfigureDefaultTaggedValues() );
		vPUser_TWProject.setConfigRequirements( adClientPermission
				.isConfigureRequirements() );
		vPUser_TWProject.setProjectManagementLookups( adClientPermission
				.isConfigureProjectManagementLookups() );
		vPUser_TWProject.setConfigViewpoints( adClientPermission
				.isConfigureViewpoints() );
		vPUser_TWProject.setBusinessRuleKeywords( adClientPermission
				.isConfigureBusinessRuleKeywords() );
		vPUser_TWProject.setConfigDesignPattern( adClientPermission
				.isConfigureDesignPattern() );
		vPUser_TWProject.setChangeDocTemplate( adClientPermission
				.isConfigureDocComposerElementTemplates() );
		vPUser_TWProject.setAutoMirrorModel( adClientPermission
				.isConfigureAutoMirrorModelElement() );
		vPUser_TWProject.setCustomProcessCanvas( adClientPermission
				.isCustomProcessCanvas() );
		vPUser_TWProject.setTwCreateTag( adClientPermission.isTagCreate() );
		vPUser_TWProject.setTwCreateBranch( adClientPermission
				.isBranchCreate() );
		vPUser_TWProject.setTwMergeBranch( adClientPermission.isBranchMerge() );
		vPUser_TWProject.setTwDeleteBranch( adClientPermission
				.isBranchDelete() );
		vPUser_TWProject.setAllowPostTaskComment( adClientPermission
				.isTasifierPostComment() );
	}

	@Override
	public boolean equals( VPUser_TWProject vPUser_TWProject,
			AdAccessProjectDTO adAccessProjectDTO )
	{
		// Matching uses String.equals on the project twIds, so it is case-sensitive.
		return vPUser_TWProject.gettWProject().getTwId()
				.equals( adAccessProjectDTO.getTwId() );
	}

	/**
	 * Project twIds that remove may act on; links to other projects are skipped.
	 */
	final List allowedTwIds;

	/**
	 * Keyed by user twId; each removal writes the removed project's twId.
	 */
	final HashMap projectTwIdsByUser;

	final VPUser user;

	final List addedProjects;

	final MemberResource memberResource;
}
