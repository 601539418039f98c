/*
 * Declares the operations on a project's membership and metadata. These cover setting name and
 * description, exposing the user, group, watcher and publisher-viewer collections, adding and
 * removing memberships, accumulating disk usage in kilobytes, setting flags and an access level,
 * and persisting with save. Most membership mutators declare PersistentException, so callers must
 * handle store failures at each call and not only at save.
 */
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

	void setDescription(String description);

	VPUser_TWProjectSetCollection getUserProjects();

	TWProjectWatcherSetCollection getWatchers();

	TWPublisherViewerSetCollection getPublishers();

	VPUserGroup_TWProjectSetCollection getGroupProjects();

	/**
	 * Reports its outcome as a boolean and may also throw PersistentException, so callers must
	 * handle both.
	 */
	boolean save() throws PersistentException;

	void removeUserProject(VPUser_TWProject projectInfo)
			throws PersistentException;

	void removeGroupProject(VPUserGroup_TWProject groupProject)
			throws PersistentException;

	void addWatcher(TWProjectWatcher watcher) throws PersistentException;

	void accumulateDiskUsage(long kilobytes);

	void setTasifier(boolean tasifier);

	void userJoined(int vpUserId, boolean commit)
			throws PersistentException;

	void groupJoined(int groupId, boolean commit)
			throws PersistentException;

	void setPermission(int vpUserId, short permission)
			throws PersistentException;

	void setUeXceler(boolean ueXceler);

	int getAccessLevel();
}
