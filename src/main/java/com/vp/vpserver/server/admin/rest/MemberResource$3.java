/*
 * Adapts a user's group memberships to requested group entries, so that adding or removing a group
 * reaches every project the group is linked to. Both remove and add scan the group's project
 * links, skip links without a project, and sort the projects into lists by enabled feature before
 * sending any notification. Batching this way gives the task scheduler and the feature service one
 * call each carrying all matching projects. Publisher users are notified once, however many
 * publisher projects the group holds. remove only acts on groups whose twId is in allowedTwIds,
 * and equals matches by group twId.
 */
package com.vp.vpserver.server.admin.rest;

import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserGroup;
import com.vp.vpserver.server.model.VPUserGroupDAO;
import com.vp.vpserver.server.model.VPUserGroup_TWProject;
import com.vp.vpserver.server.scrum.rest.ScClientController;
import com.vp.vpserver.shared.admin.AdGroupBasicDTO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.orm.PersistentException;

import app.project.MembershipListener;
import app.sync.ProjectSessionRegistry;
import app.notify.BackgroundServices;
import app.report.ProjectTaskScheduler;

class MemberResource$3 implements MembershipListener<VPUserGroup, AdGroupBasicDTO>
{

	MemberResource$3( MemberResource memberResource, List allowedTwIds, VPUser vPUser )
	{
		this.memberResource = memberResource;
		this.allowedTwIds = allowedTwIds;
		this.user = vPUser;
	}

	@Override
	public void remove( VPUserGroup vPUserGroup )
		throws PersistentException
	{
		if ( !allowedTwIds.contains( vPUserGroup.getTwId() ) )
			return;
		// The group is taken off the user first; its project links are then read to find which
		// projects lose this member.
		user.groups.remove( vPUserGroup );
		List projectIds = new ArrayList();
		List tasifierProjectIds = new ArrayList();
		List uexcellerProjectTwIds = new ArrayList();
		// Set when at least one linked project has publishing enabled; one notification covers
		// them all.
		boolean touchPublisher = false;
		VPUserGroup_TWProject[] vPUserGroup_TWProject = vPUserGroup.vPUserGroup_TWProject
				.toArray();
		VPUserGroup_TWProject[] projectLinks = vPUserGroup_TWProject;
		int count = projectLinks.length;
		for ( int index = 0; index < count; ++index )
		{
			VPUserGroup_TWProject g = projectLinks[ index ];
			TWProject p = g.gettWProject();
			// Links whose project is null contribute to no list.
			if ( p != null )
			{
				if ( p.getTasifier() )
				{
					tasifierProjectIds
							.add( Integer.valueOf( p.getProjectId() ) );
				}
				if ( p.getPublisher() )
				{
					touchPublisher = true;
				}
				if ( p.getUeXceler() )
				{
					uexcellerProjectTwIds.add( p.getTwId() );
				}
				projectIds.add( Integer.valueOf( p.getProjectId() ) );
			}
		}
		// Shared by the task and publisher branches, each of which assigns it just before use.
		int userId;
		// Example: a group linked to projects 4 (tasifier) and 9 (tasifier, publisher) yields one
		// schedule call with [4, 9], two modification notices and one publisher notice.
		if ( !tasifierProjectIds.isEmpty() )
		{
			userId = user.getInfo().getUserInfoId();
			new ProjectTaskScheduler( userId, null )
					.schedule( ( Integer[] ) tasifierProjectIds
							.toArray( new Integer[ tasifierProjectIds.size() ] ) );
		}
		Iterator projectIdIterator = projectIds.iterator();
		while ( projectIdIterator.hasNext() )
		{
			Integer projectId = ( Integer ) projectIdIterator.next();
			ProjectSessionRegistry.getInstance().notifyProjectModified(
					projectId.intValue() );
		}
		if ( touchPublisher )
		{
			userId = user.getInfo().getUserInfoId();
			BackgroundServices.getInstance().notifyUser( userId );
		}
		if ( !uexcellerProjectTwIds.isEmpty() )
		{
			// false tells the feature service that these project twIds were removed for the user.
			com.vp.vpserver.server.uexceler.rest.ProjectResource.memberProjectChanged(
					user.getInfo().getUserInfoId(), false,
					( String[] ) uexcellerProjectTwIds
							.toArray( new String[ uexcellerProjectTwIds
									.size() ] ) );
		}
	}

	@Override
	public void add( AdGroupBasicDTO adGroupBasicDTO )
		throws PersistentException
	{
		// The requested group is loaded by twId and added to the user before its projects are
		// scanned.
		VPUserGroup vPUserGroup = VPUserGroupDAO.loadByTwId( adGroupBasicDTO
				.getTwId() );
		user.groups.add( vPUserGroup );
		List projectIds = new ArrayList();
		List tasifierProjectIds = new ArrayList();
		List scrumProjectIds = new ArrayList();
		List uexcellerProjectTwIds = new ArrayList();
		boolean touchPublisher = false;
		VPUserGroup_TWProject[] vPUserGroup_TWProject = vPUserGroup.vPUserGroup_TWProject
				.toArray();
		VPUserGroup_TWProject[] projectLinks = vPUserGroup_TWProject;
		int count = projectLinks.length;
		for ( int index = 0; index < count; ++index )
		{
			VPUserGroup_TWProject g = projectLinks[ index ];
			TWProject p = g.gettWProject();
			if ( p != null )
			{
				if ( p.getTasifier() )
				{
					tasifierProjectIds
							.add( Integer.valueOf( p.getProjectId() ) );
				}
				if ( p.getPublisher() )
				{
					touchPublisher = true;
				}
				if ( p.getUeXceler() )
				{
					uexcellerProjectTwIds.add( p.getTwId() );
				}
				// Scrum projects are gathered only on this path, and each gets its own controller
				// call after the other notices.
				if ( p.getScrum() )
				{
					scrumProjectIds.add( Integer.valueOf( p.getProjectId() ) );
				}
				projectIds.add( Integer.valueOf( p.getProjectId() ) );
			}
		}
		int userId;
		if ( !tasifierProjectIds.isEmpty() )
		{
			userId = user.getInfo().getUserInfoId();
			new ProjectTaskScheduler( userId, null )
					.schedule( ( Integer[] ) tasifierProjectIds
							.toArray( new Integer[ tasifierProjectIds.size() ] ) );
		}
		Iterator projectIdIterator = projectIds.iterator();
		while ( projectIdIterator.hasNext() )
		{
			Integer projectId = ( Integer ) projectIdIterator.next();
			ProjectSessionRegistry.getInstance().notifyProjectModified(
					projectId.intValue() );
		}
		if ( touchPublisher )
		{
			userId = user.getInfo().getUserInfoId();
			BackgroundServices.getInstance().notifyUser( userId );
		}
		if ( !uexcellerProjectTwIds.isEmpty() )
		{
			com.vp.vpserver.server.uexceler.rest.ProjectResource.memberProjectChanged(
					user.getInfo().getUserInfoId(), true,
					( String[] ) uexcellerProjectTwIds
							.toArray( new String[ uexcellerProjectTwIds
									.size() ] ) );
		}
		// Scrum notifications go last, one call per project id in link order.
		if ( !scrumProjectIds.isEmpty() )
		{
			Iterator scrumIterator = scrumProjectIds.iterator();
			while ( scrumIterator.hasNext() )
			{
				Integer projectId = ( Integer ) scrumIterator.next();
				ScClientController.instance().projectMemberChanged(
						projectId );
			}
		}
	}

	/**
	 * Left empty: a matched group membership has nothing copied from the request.
	 */
	@Override
	public void update( VPUserGroup vPUserGroup, AdGroupBasicDTO adGroupBasicDTO )
	{
	}

	@Override
	public boolean equals( VPUserGroup vPUserGroup,
			AdGroupBasicDTO adGroupBasicDTO )
	{
		// Matching compares group twIds with String.equals.
		return vPUserGroup.getTwId().equals( adGroupBasicDTO.getTwId() );
	}

	/**
	 * Group twIds that remove may act on.
	 */
	final List allowedTwIds;

	final VPUser user;

	final MemberResource memberResource;
}
