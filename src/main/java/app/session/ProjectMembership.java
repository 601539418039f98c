package app.session;

import com.vp.vpserver.server.model.TWProjectWatcher;
import com.vp.vpserver.server.model.TWProjectWatcherSetCollection;
import com.vp.vpserver.server.model.TWPublisherViewerSetCollection;
import com.vp.vpserver.server.model.VPUserGroup_TWProject;
import com.vp.vpserver.server.model.VPUserGroup_TWProjectSetCollection;
import com.vp.vpserver.server.model.VPUser_TWProject;
import com.vp.vpserver.server.model.VPUser_TWProjectSetCollection;

import org.orm.PersistentException;

public interface ProjectMembership
{
	void setProjectName(String name);

	void setProjectCode(String code);

	VPUser_TWProjectSetCollection getUserProjects();

	TWProjectWatcherSetCollection getWatchers();

	TWPublisherViewerSetCollection getPublishers();

	VPUserGroup_TWProjectSetCollection getGroupProjects();

	boolean isProjectAccessible() throws PersistentException;

	void addUserProject(VPUser_TWProject projectInfo)
			throws PersistentException;

	void addGroupProject(VPUserGroup_TWProject groupProject)
			throws PersistentException;

	void addWatcher(TWProjectWatcher watcher) throws PersistentException;

	void setProjectId(long projectId);

	void setActive(boolean b);

	void grantAccess(int vpUserId, boolean isAdmin)
			throws PersistentException;

	void revokeAccess(int vpUserId, boolean sendNotification)
			throws PersistentException;

	void setPermission(int vpUserId, short permission)
			throws PersistentException;

	void setLocked(boolean b);

	int getAccessLevel();
}
