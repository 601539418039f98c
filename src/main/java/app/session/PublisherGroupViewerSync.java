/*
 * Keeps a branch's publisher group viewer rows in step with a list of group ids through the
 * MembershipListener callbacks. Sources are Integer group ids and targets are
 * TWPublisherGroupViewer rows. equals matches them by group id, add creates a viewer for the
 * loaded group and appends it to the branch, and remove deletes and dissociates the row.
 */
package app.session;

import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWPublisherGroupViewer;
import com.vp.vpserver.server.model.TWPublisherGroupViewerDAO;
import com.vp.vpserver.server.model.VPUserGroupDAO;

import org.orm.PersistentException;

import app.project.MembershipListener;

class PublisherGroupViewerSync implements MembershipListener
{
	final ProjectSync owner;
	final TWBranch branch;
	
	PublisherGroupViewerSync(ProjectSync owner, TWBranch branch)
	{
		this.owner = owner;
		this.branch = branch;
	}

	public void removeViewer(TWPublisherGroupViewer viewer) throws PersistentException 
	{
		TWPublisherGroupViewerDAO.deleteAndDissociate(viewer);
	}

	public void addViewer(Integer groupId) throws PersistentException 
	{
		TWPublisherGroupViewer viewer = TWPublisherGroupViewerDAO.createTWPublisherGroupViewer();
		viewer.setUserGroup(VPUserGroupDAO.loadVPUserGroupByORMID(groupId.intValue()));
		initViewer(viewer, groupId);
		branch.publisherGroupViewers.add(viewer);		
	}

	/**
	 * The body is empty, so update leaves a matched viewer unchanged and addViewer sets only the
	 * group.
	 */
	public void initViewer(TWPublisherGroupViewer viewer, Integer groupId)
	{
	}

	public boolean matchesGroup(TWPublisherGroupViewer viewer, Integer groupId)
	{
		// Compares primitive ids after unboxing, so a null group id throws NullPointerException.
		return viewer.getUserGroup().getId() == groupId.intValue();
	}

	@Override
	public void update(Object target, Object source) 
	{
		initViewer((TWPublisherGroupViewer) target, (Integer) source);
	}

	@Override
	public boolean equals(Object target, Object source) 
	{
		return matchesGroup((TWPublisherGroupViewer) target, 
				(Integer) source);
	}

	@Override
	public void add(Object source) throws PersistentException 
	{
		addViewer((Integer) source);		
	}

	@Override
	public void remove(Object target) throws PersistentException 
	{
		removeViewer((TWPublisherGroupViewer) target);
	}	
}
