/*
 * Looks up a project for a client session and lists the projects a user may see, combining direct
 * assignments with assignments through the user's non-deleted groups. findProject lets in the user
 * named Admin, users with update-project permission and assigned users, and reports refusals
 * through the caller's errorMessages array. All three project queries exclude status 1, and
 * listProjects also excludes deleted projects.
 */
package app.command;

import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectCriteria;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.orm.PersistentException;

import app.repository.ProjectHandle;

import core.log.Log2;

public class ProjectService
{
	public ProjectHandle findProject(ClientSession session, String projectHashKey, String[] errorMessages)
	{
		return findProject(session, projectHashKey, errorMessages, false);
	}
	/**
	 * errorMessages needs at least one slot. It is written only on refusal or on a persistence
	 * error, whose toString becomes the message. A null session or hash key returns null with no
	 * message.
	 */
	public ProjectHandle findProject(ClientSession session, String projectHashKey, String[] errorMessages, boolean ignoreUserAccess)
	{
		if (session != null && projectHashKey != null)
		{
			try
			{
				ProjectHandle proj = app.repository.ProjectService.findProject(projectHashKey, false);
				if (proj == null)
				{
					errorMessages[0] = "The project cannot be found on the server.";
					return null;
				}
				VPUser user = app.repository.ProjectService.findUser(session.getUserId());
				if (user == null)
				{
					errorMessages[0] = "Invalid session.";
					return null;
				}
				if ("Admin".equals(user.getInfo().getName()) || UserPermissions.PERMISSION_CHECKER.hasUpdateTwProjectPermission(user))
				{
					return proj;
				}
				else if (proj.isAssigned(user.getTwId()) || proj.isAssignedViaGroup(user.getTwId()))
				{
					return proj;
				}
				else
				{
					errorMessages[0] = "You are not assigned to this project.";
					return null;
				}
			}
			catch (PersistentException e)
			{
				Log2.logException(e);
				errorMessages[0] = "" + e;
			}
		}
		return null;
	}
	/**
	 * Returns null for a null or inactive user. A null folderId limits results to projects without
	 * a folder, a positive id limits them to that folder, and zero or a negative id applies no
	 * folder filter. projectName matches case-insensitively anywhere in the display name.
	 */
	public TWProject[] listProjects(VPUser user, Integer folderId, String projectName)
		throws PersistentException
	{
		TWProject[] projs = null;
		if (user != null && user.getInfo().getActive())
		{
			List result = new ArrayList();
			TWProjectCriteria criteria = new TWProjectCriteria();
			criteria.Deleted.eq(false);
			criteria.status.ne((short) 1);
			if (folderId == null)
			{
				criteria.projectFolderId.isNull();
			}
			else if (folderId.intValue() > 0)
			{
				criteria.projectFolderId.eq(folderId);
			}
			if (projectName != null)
			{
				criteria.DisplayName.ilike("%" + projectName + "%");
			}
			// First query: projects the user is assigned to directly, matched on the user's TwId.
			criteria.createVPUser_TWProjectCriteria().createVPUserCriteria().TwId.eq(user.getTwId());
			TWProject[] ps = criteria.listTWProject();
			if (ps != null && ps.length > 0)
			{
				result.addAll(Arrays.asList(ps));
			}
			// The second query repeats the same filters for projects assigned to any of the user's
			// non-deleted groups.
			VPUserGroup[] groups = user.groups.toArray();
			if (groups.length > 0)
			{
				ArrayList groupList = new ArrayList();
				for (int i = 0; i < groups.length; i++)
				{
					if (!groups[i].getDeleted())
					{
						groupList.add(Integer.valueOf(groups[i].getId()));
					}
				}
				if (!groupList.isEmpty())
				{
					criteria = new TWProjectCriteria();
					criteria.Deleted.eq(false);
					criteria.status.ne((short) 1);
					if (folderId == null)
					{
						criteria.projectFolderId.isNull();
					}
					else if (folderId.intValue() > 0)
					{
						criteria.projectFolderId.eq(folderId);
					}
					if (projectName != null)
					{
						criteria.DisplayName.ilike("%" + projectName + "%");
					}
					criteria.createVPUserGroup_TWProjectCriteria().createVPUserGroupCriteria().Id.in(
						(Integer[])groupList.toArray(new Integer[groupList.size()]));
					ps = criteria.listTWProject();
					if (ps != null && ps.length > 0)
					{
						// Collected project TwIds keep a project from being listed twice when it
						// is assigned both directly and through a group, or through several
						// groups. Direct results keep their place ahead of group results.
						HashSet pIds = new HashSet();
						int count = result.size();
						for (int i = 0; i < count; i++)
						{
							pIds.add( ( (TWProject)result.get(i)).getTwId());
						}
						for (int i = 0; i < ps.length; i++)
						{
							if (!pIds.contains(ps[i].getTwId()))
							{
								pIds.add(ps[i].getTwId());
								result.add(ps[i]);
							}
						}
					}
				}
			}
			projs = (TWProject[])result.toArray(new TWProject[result.size()]);
		}
		return projs;
	}
	private TeamworkService context = null;
	public TeamworkService getContext()
	{
		return context;
	}
	public ProjectService(TeamworkService context)
	{
		this.context = context;
	}

	public TWProject[] listAllProjects() throws PersistentException {
		return new TWProjectCriteria().listTWProject();
	}

	/**
	 * True when any project's Name or DisplayName equals projectName exactly, leaving out status
	 * 1. The Deleted flag is not filtered here, so the names of deleted projects still count.
	 */
	public boolean projectExists(String projectName) throws PersistentException
	{
		TWProjectCriteria criteria = new TWProjectCriteria();
		criteria.add(Restrictions.or(
					 Restrictions.eq("Name", projectName), 
					 Restrictions.eq("DisplayName", projectName)));
		criteria.status.ne((short) 1);
		criteria.setProjection(Projections.rowCount());
		return ((Number) criteria.uniqueResult()).intValue() > 0;
	}
}
