/*
 * Opens a project's diagram file in a DiagramController and reuses that controller across calls.
 * openProject reopens only when a different file is asked for or ten counted accesses have passed,
 * and it first releases the old controller's notifier, tracker and registration. A reopen converts
 * the file at most once per loader and opens it under a user-specific file resolver. It then wires
 * in a fresh DocumentSession, ChangeNotifier and SessionTracker. Static resolve methods pick the
 * user to open as, dispose deletes converted copies and releases the controller, and dispatchEvent
 * forwards requests to the current session.
 */
package app.project;

import com.vp.vpserver.server.model.TWProjectRevisionCriteria;
import com.vp.vpserver.server.model.TWPublishSharedDiagramCriteria;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserGroupCriteria;
import com.vp.vpserver.server.model.VPUserInfoCriteria;

import common.convert.ProjectFileConverter;
import common.document.DocumentContainer;
import common.error.LoadException;
import common.event.DocumentRequest;
import common.loader.DocumentLoaderListener;
import common.notify.ChangeNotifier;
import common.options.ProjectOpenOptions;
import common.options.ReloadOptions;
import platform.pluginloader.PluginManager;
import core.controller.DiagramController;
import common.project.ProjectOpenTask;
import core.project.ProjectFileProvider;
import common.resolve.FileResolvers;
import common.session.DocumentSession;
import common.tracking.SessionTracker;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.hibernate.criterion.Projections;
import org.orm.PersistentException;

import app.user.DiagramLookup;
import app.user.LicenseHolder;
import app.notify.ProjectFileResolver;
import app.command.ClientSession;

public class ProjectLoader
{
	/**
	 * Created eagerly, so release always has a controller to unregister and destroy, even before
	 * the first open.
	 */
	private DiagramController     context           = DiagramPublishHelper.createController();
	/**
	 * Counts only calls made with countAccess true; reaching 10 forces the next call to reopen.
	 */
	private int    loadCount         = 0;
	/**
	 * A null value forces the next openProject call to reopen.
	 */
	private File   lastFile          = null;
	private ChangeNotifier notifier          = null;
	private SessionTracker      sessionTracker    = null;
	private DocumentSession sessionHandler    = null;
	/**
	 * Maps each original file to its converted copy; the copies are deleted from disk only in
	 * dispose.
	 */
	private Map<File, File> convertedFiles    = new HashMap<File, File>();
	/**
	 * Files for which the converter returned null, so conversion is not attempted again and the
	 * original is opened directly.
	 */
	private Set<File> unconvertibleFiles = new HashSet<File>();

	public DiagramController openProject(String physicalId, boolean isBranch, boolean countAccess) throws PersistentException, LoadException
	{
		// Null when none of the three lookups in resolveUserForProject match; that null is passed
		// on unchanged.
		LicenseHolder user = resolveUserForProject(physicalId, isBranch);
		File diagramFile = DiagramLookup.getInstance().findProjectFile(user, physicalId, new String[1]);
		// A missing file returns null without releasing or altering the current controller.
		if (diagramFile == null || !diagramFile.exists())
		{
			return null;
		}
		// Example with countAccess true: the first call opens and leaves loadCount at 1, and calls
		// 2 to 10 reuse the controller. Call 11 sees 10, reopens and leaves the count at 1 again.
		if (!diagramFile.equals(lastFile) || this.loadCount >= 10)
		{
			// The old controller is released and destroyed before the replacement is created.
			this.release();
			context = DiagramPublishHelper.createController();
			this.loadCount = 0;
			lastFile = null;
			File fileToOpen = diagramFile;
			if (!unconvertibleFiles.contains(diagramFile))
			{
				// A cached copy from an earlier reopen of the same file is reused without
				// converting again.
				fileToOpen = convertedFiles.get(diagramFile);
				if (fileToOpen == null)
				{
					File f = ProjectFileConverter.convert(diagramFile);
					if (f != null)
					{
						convertedFiles.put(diagramFile, f);
						fileToOpen = f;
					}
					else
					{
						unconvertibleFiles.add(diagramFile);
						fileToOpen = diagramFile;
					}
				}
			}
			ProjectOpenOptions localOpts = new ProjectOpenOptions(context, null);
			localOpts.setLoadFlags(false, true);
			localOpts.setShowProgress(false);
			// Configures a full reload that never prompts and does not keep local state.
			ReloadOptions reloadOptions = new ReloadOptions();
			reloadOptions.setReloadAll(true);
			reloadOptions.setPromptUser(false);
			reloadOptions.setKeepLocal(false);
			localOpts.setReloadOptions(reloadOptions);
			ProjectOpenTask p = context.createOpenTask(fileToOpen, localOpts, false, null);
			// The global resolver is swapped only for execute and restored in finally, even if
			// opening throws, so other FileResolvers users are not left with this project's user.
			ProjectFileProvider previousFileResolver = FileResolvers.getResolver();
			try
			{
				FileResolvers.setResolver(new ProjectFileResolver(user));
				p.execute();
			}
			finally
			{
				FileResolvers.setResolver(previousFileResolver);
			}
			// The new DocumentSession is stored in the field inside this expression; dispatchEvent
			// and the container wiring below both use it.
			context.getEventDispatcher().addListener(new DocumentLoaderListener(new ProjectLoadListener(this, sessionHandler = new DocumentSession())));
			DiagramPublishHelper.registerController(context);
			sessionTracker = new SessionTracker(PluginManager.getInstance().getServices());
			notifier = new ChangeNotifier(context.getModel());
			// The cast requires the session's container to be a DocumentContainer.
			DocumentContainer container = (DocumentContainer) sessionHandler.getContainer();
			container.addNotifier(notifier);
			container.addTracker(sessionTracker);
			// Set last, so a failure while opening leaves lastFile null and the next call
			// reopens.
			lastFile = diagramFile;
		}
		// Counting happens after any reopen, so the call that reopens is itself counted.
		if (countAccess)
		{
			this.loadCount += 1;
		}
		return context;
	}

	/**
	 * The null checks cover calls before the first open; the controller always exists because of
	 * the field initializer.
	 */
	private void release()
	{
		if (notifier != null)
		{
			notifier.dispose();
		}
		if (sessionTracker != null)
		{
			sessionTracker.shutdown();
		}
		DiagramPublishHelper.unregisterController(context);
		DiagramController.destroy(context);
	}

	/**
	 * Tries three lookups in turn and returns a ClientSession built from the first user's TwId and
	 * info id, or null. The first matches the check-in user name of the first revision row against
	 * user emails. The second looks for an active user with teamwork access linked directly to the
	 * project or branch. The third looks for such a user in an active, non-deleted group linked to
	 * it.
	 */
	public static LicenseHolder resolveUserForProject(String physicalId, boolean loadBranch) throws PersistentException
	{
		// get a user that have checked in any revision of this project
		TWProjectRevisionCriteria criteria = new TWProjectRevisionCriteria();
		if (loadBranch)
		{
			criteria.createTWBranchCriteria().TwId.eq(physicalId);
		}
		else
		{
			criteria.createTWProjectCriteria().TwId.eq(physicalId);
		}
		// Only the check-in user name column is read, from the first row under the VppRevision
		// then Revision ordering.
		criteria.setProjection(Projections.property("CheckInUserName"));
		criteria.VppRevision.order(false);
		criteria.Revision.order(true);
		criteria.setMaxResults(1);
		String checkInUser = (String) criteria.uniqueResult();
		VPUserCriteria userCriteria1 = new VPUserCriteria();
		VPUserInfoCriteria infoCriteria = new VPUserInfoCriteria(userCriteria1.createCriteria("info", "info"));
		// The check-in name is compared to the email column, and this first lookup applies no
		// active or teamwork-access filter, unlike the two fallbacks.
		infoCriteria.email.eq(checkInUser);
		userCriteria1.setProjection(Projections.projectionList().add(Projections.property("TwId")).add(Projections.property("info.userInfoId")));
		userCriteria1.setMaxResults(1);
		Object[] ids = (Object[]) userCriteria1.uniqueResult();
		if (ids == null)
		{
			VPUserCriteria userCriteria2 = new VPUserCriteria();
			if (!loadBranch)
			{
				userCriteria2.createVPUser_TWProjectCriteria().createTWProjectCriteria().TwId.eq(physicalId);
			}
			else
			{
				userCriteria2.createVPUser_TWProjectCriteria().createTWBranchCriteria().TwId.eq(physicalId);
			}
			VPUserInfoCriteria infoCriteria2 = new VPUserInfoCriteria(userCriteria2.createCriteria("info", "info"));
			infoCriteria2.active.eq(true);
			userCriteria2.AccessTeamwork.eq(true);
			userCriteria2.setProjection(Projections.projectionList().add(Projections.property("TwId")).add(Projections.property("info.userInfoId")));
			userCriteria2.setMaxResults(1);
			ids = (Object[]) userCriteria2.uniqueResult();
			if (ids == null)
			{
				VPUserCriteria userCriteria3 = new VPUserCriteria();
				VPUserGroupCriteria groupCriteria = userCriteria3.createGroupsCriteria();
				groupCriteria.Active.eq(true);
				groupCriteria.Deleted.eq(false);
				if (!loadBranch)
				{
					groupCriteria.createVPUserGroup_TWProjectCriteria().createTWProjectCriteria().TwId.eq(physicalId);
				}
				else
				{
					groupCriteria.createVPUserGroup_TWProjectCriteria().createTWBranchCriteria().TwId.eq(physicalId);
				}
				VPUserInfoCriteria infoCriteria3 = new VPUserInfoCriteria(userCriteria3.createCriteria("info", "info"));
				infoCriteria3.active.eq(true);
				userCriteria3.AccessTeamwork.eq(true);
				userCriteria3.setProjection(Projections.projectionList().add(Projections.property("TwId")).add(Projections.property("info.userInfoId")));
				userCriteria3.setMaxResults(1);
				ids = (Object[]) userCriteria3.uniqueResult();
			}
		}

		if (ids != null)
		{
			// The info id is read through Number, so any numeric type the projection returns
			// works.
			return new ClientSession((String) ids[0], ((Number) ids[1]).intValue(), true);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Finds who shared diagram diagramId with user userId and returns a session acting as that
	 * sharer. A missing share row, or a non-numeric result, gives null. If no user matches the
	 * sharer id, the session is built with a null TwId.
	 */
	public static LicenseHolder resolveUserForSharedDiagram(int diagramId, int userId) throws PersistentException
	{
		TWPublishSharedDiagramCriteria criteria = new TWPublishSharedDiagramCriteria();
		criteria.publishDiagramId.eq(diagramId);
		criteria.createSharedToCriteria().createUserCriteria().createInfoCriteria().userInfoId.eq(userId);
		criteria.setProjection(Projections.property("sharedBy"));
		
		Object shareById = criteria.uniqueResult();
		
		if(shareById instanceof Number) {
			int sharedById = ((Number)shareById).intValue();
			VPUserCriteria userCriteria1 = new VPUserCriteria();
			userCriteria1.createInfoCriteria().userInfoId.eq(sharedById);
			userCriteria1.setProjection(Projections.property("TwId"));
			String userPhysicalId = (String)userCriteria1.uniqueResult();
			return new ClientSession(userPhysicalId, sharedById, true);
		}
		return null;
	}

	/**
	 * Deletes every converted copy from disk, then releases the current controller the same way a
	 * reopen does.
	 */
	public void dispose()
	{
		for (File f : convertedFiles.values())
		{
			f.delete();
		}
		release();
	}

	/**
	 * Does nothing until the first reopen has created a session.
	 */
	public void dispatchEvent(DocumentRequest event)
	{
		if (sessionHandler != null)
		{
			sessionHandler.process(event);
		}
	}
}
