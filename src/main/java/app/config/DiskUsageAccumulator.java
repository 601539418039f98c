/*
 * Keeps the stored disk and online-storage usage of organizations, trunks and branches up to date.
 * Callers either record a usage change as a VPOrganizationUsageChange row or mark a trunk or
 * branch outdated since a revision. This class then queues update tasks on a single-threaded
 * scheduler: recorded changes wait a fixed 2 seconds, while outdated trunks and branches wait a
 * longer retry delay. One AtomicBoolean per trunk, per branch and per organization domain marks
 * that an update is already pending, so a burst of changes shares one task.
 * recalculateAllDiskUsage rebuilds every figure from database counts, folder sizes and external
 * services, and feeds the results through the same recording path.
 */
package app.config;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vp.vpserver.server.diagram.rest.MatrixAdminClient;
import com.vp.vpserver.server.diagram.rest.WDAssetResource;
import com.vp.vpserver.server.model.PmDiagramShareCriteria;
import com.vp.vpserver.server.model.ScCardCriteria;
import com.vp.vpserver.server.model.ScReleaseCriteria;
import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWBranchDAO;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectCriteria;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.TWProjectRevision;
import com.vp.vpserver.server.model.TWPublishDiagramCriteria;
import com.vp.vpserver.server.model.TWPublishSharedDiagramCriteria;
import com.vp.vpserver.server.model.TWPublisherGroupViewerCriteria;
import com.vp.vpserver.server.model.TWPublisherTopic;
import com.vp.vpserver.server.model.TWPublisherTopicContentCriteria;
import com.vp.vpserver.server.model.TWPublisherTopicCriteria;
import com.vp.vpserver.server.model.TWPublisherUpdateCriteria;
import com.vp.vpserver.server.model.TWPublisherViewerCriteria;
import com.vp.vpserver.server.model.TmMessageCriteria;
import com.vp.vpserver.server.model.TmMilestoneCriteria;
import com.vp.vpserver.server.model.TmStoryCriteria;
import com.vp.vpserver.server.model.TmTagCriteria;
import com.vp.vpserver.server.model.TmTaskCriteria;
import com.vp.vpserver.server.model.UxReferencedDiagramCriteria;
import com.vp.vpserver.server.model.UxSprintCriteria;
import com.vp.vpserver.server.model.UxSprintMemberUserStoryCriteria;
import com.vp.vpserver.server.model.UxTagCriteria;
import com.vp.vpserver.server.model.UxUseCase;
import com.vp.vpserver.server.model.UxUseCaseCriteria;
import com.vp.vpserver.server.model.UxUseCaseStatementCriteria;
import com.vp.vpserver.server.model.UxUserStory;
import com.vp.vpserver.server.model.UxUserStoryConfirmationCriteria;
import com.vp.vpserver.server.model.UxUserStoryConversationCriteria;
import com.vp.vpserver.server.model.UxUserStoryCriteria;
import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPOrganizationDAO;
import com.vp.vpserver.server.model.VPOrganizationUsageChange;
import com.vp.vpserver.server.model.VPOrganizationUsageChangeDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserGroupCriteria;
import com.vp.vpserver.server.model.VPUserGroup_TWProjectCriteria;
import com.vp.vpserver.server.model.VPUser_TWProjectCriteria;
import com.vp.vpserver.server.model.WebDiagramCriteria;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.internal.SessionImpl;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.PersistentTransaction;

import app.notify.AttachmentFiles;
import app.project.FileOps;
import app.project.FormPoster;
import app.project.InstanceConfig;
import app.project.JwtTokens;
import app.publish.WebDiagramFiles;

import lib.units.SizeUnits;
import core.log.Log2;

/**
 * One instance holds the scheduler and all three flag maps. Callers that should share
 * pending-update flags therefore have to go through the same instance, and shutdown() stops that
 * instance's tasks.
 */
public class DiskUsageAccumulator
{
    /**
     * Created with one thread, so scheduled update tasks run one at a time in the order they fall
     * due. shutdown() drops queued tasks and interrupts a running one.
     */
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * Delay before a full trunk or branch update runs. It is 5 seconds when debug logging is on
     * and 1 minute otherwise, and it is fixed at construction. Updates driven by recorded changes
     * use their own fixed 2-second delay instead.
     */
    private final int retryDelay;
    private final TimeUnit delayUnit;
    /**
     * Keyed by trunk TwId. A flag is true while an update task for that trunk has been scheduled,
     * which tells later changes that no new task is needed. Entries are created on first use
     * through trunkLock, under this map's monitor.
     */
    private HashMap<String,AtomicBoolean> trunkLocks;
    /**
     * Keyed by branch TwId and kept apart from the trunk map, so branch and trunk flags never
     * share an entry. Access goes through branchLock under this map's monitor.
     */
    private HashMap<String,AtomicBoolean> branchLocks;
    /**
     * Keyed by organization domain, not id. Each AtomicBoolean is both the pending-update flag and
     * the monitor that serializes organization total updates with the full recalculation.
     */
    private HashMap<String,AtomicBoolean> organizationLocks;

    /**
     * Builds the single-thread scheduler and empty flag maps, and picks the retry delay once from
     * the debug setting. Switching debug logging later does not change the delay.
     */
    public DiskUsageAccumulator()
    {
        scheduler = (ScheduledThreadPoolExecutor)Executors.newScheduledThreadPool(1);
        trunkLocks = new HashMap<String, AtomicBoolean>();
        branchLocks = new HashMap<String, AtomicBoolean>();
        organizationLocks = new HashMap<String,AtomicBoolean>();

        if (Log2.isDebugEnabled())
        {
            retryDelay = 5;
            delayUnit = TimeUnit.SECONDS;
        }
        else
        {
            retryDelay = 1;
            delayUnit = TimeUnit.MINUTES;
        }
    }

    // marks the trunk's disk usage as outdated and schedules a trunk update
    public void scheduleProjectDiskUsage(TWProject project, int revision, boolean isPubExceler)
    {
        // A null trunk is reported with a stack trace through logException and then ignored, so
        // callers never get an exception from this path.
        if (project == null)
        {
            Log2.logException(new RuntimeException("scheduleUpdateDiskUsage on null trunk"));
            return;
        }

        String projectTwId = project.getTwId();

        AtomicBoolean lock;
        try
        {
            // The flag is fetched before the outdated check so that the same object can be handed
            // to the scheduled task. Any failure while fetching it ends the call without marking
            // anything.
            lock = trunkLock(projectTwId);
            if (lock == null)
            {
                Log2.warn("fail to acquire lock for trunk ("+ projectTwId + "), rev: " + revision);
                return;
            }
        } catch (Throwable e)
        {
            Log2.logException(e);
            return;
        }

        // The check uses the caller's instance, not a reloaded one. A trunk that already carries a
        // mark keeps its earlier revision, and no second task is queued from here.
        if (project.getDiskUsageOutDatedSinceRevision() != null)
        {
            // this trunk had been marked for disk usage recalculation, no additional scheduling is needed
            return;
        }

        PersistentTransaction transaction= null;
        try
        {
            // When isPubExceler is true, nothing opens or commits a transaction here. The save
            // then joins whatever transaction the caller has open, as recalculateAllDiskUsage
            // does.
            if (!isPubExceler) transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();

            // mark this trunk as outdated
            TWProject updateProject = reloadProject(project);
            // The mark goes on a copy reloaded with a pessimistic write lock, so a stale session
            // copy does not overwrite newer columns. If reloading fails, reloadProject returns
            // whatever instance it held, and the mark is set on that instance.
            updateProject.setDiskUsageOutDatedSinceRevision(revision);
            TWProjectDAO.save(updateProject);

            // The update is queued only after the commit succeeds; if the commit throws, the catch
            // rolls back and nothing is queued. scheduleTrunkUpdate sets the flag true even when a
            // delayed update already holds it.
            if (transaction != null) transaction.commit();

            // schedule the trunk update
            scheduleTrunkUpdate(updateProject.getOrgId(), projectTwId, lock);

        } catch (Throwable e) {
            // Failures are logged, and a rollback happens only when this method opened the
            // transaction; a caller's shared transaction is left to the caller to end.
            Log2.logException(e);
            if (transaction != null) try { transaction.rollback(); } catch (PersistentException e2) { Log2.logException(e2); }
        }
    }

    // marks the branch's disk usage as outdated and schedules a branch update
    public void scheduleBranchDiskUsage(TWBranch branch, int revision, boolean isPubExceler)
    {
        if (branch == null)
        {
            // A null branch is reported with a stack trace and ignored, the same way as a null
            // trunk.
            Log2.logException(new RuntimeException("scheduleUpdateDiskUsage on null branch"));
            return;
        }

        String branchTwId = branch.getTwId();

        AtomicBoolean lock;
        try
        {
            // Branch flags come from branchLocks, so a scheduled branch update never blocks or
            // reuses a trunk's flag.
            lock = branchLock(branchTwId);
            if (lock == null)
            {
                Log2.warn("fail to acquire lock for branch ("+ branchTwId + "), rev: " + revision);
                return;
            }
        } catch (Throwable e)
        {
            Log2.logException(e);
            return;
        }

        // A branch that already carries an outdated mark keeps its earlier revision, and the call
        // does nothing more.
        if (branch.getDiskUsageOutDatedSinceRevision() != null)
        {
            // this branch had been marked for disk usage recalculation, no additional scheduling is needed
            return;
        }

        PersistentTransaction transaction= null;
        try
        {
            if (!isPubExceler) transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();

            // mark this branch as outdated
            TWBranch updateBranch = reloadBranch(branch);
            // The reload, mark and save follow the trunk path. The branch row's outdated revision
            // is what schedulePendingUpdates queries when it requeues outdated branches.
            updateBranch.setDiskUsageOutDatedSinceRevision(revision);
            TWBranchDAO.save(updateBranch);

            if (transaction != null) transaction.commit();

            // schedule the branch update
            scheduleBranchUpdate(updateBranch.getOrgId(), branchTwId, lock);

        } catch (Throwable e) {
            Log2.logException(e);
            // Rolls back only a transaction this method opened; with isPubExceler true the failure
            // is just logged, and the caller's transaction continues.
            if (transaction != null) try { transaction.rollback(); } catch (PersistentException e2) { Log2.logException(e2); }
        }
    }

    private void scheduleTrunkUpdate(int orgId, String twId, AtomicBoolean lock)
    {
        // Sets the flag unconditionally, unlike delayTrunkUpdate. A full update is therefore
        // queued even when a 2-second delayed update is pending, and both tasks then hold the same
        // flag object.
        lock.set(true);
        // Runs after retryDelay in delayUnit, which is 5 seconds in debug and 1 minute otherwise.
        // The returned future is not kept, so callers cannot cancel it.
        scheduler.schedule(new TrunkUpdateTask(this, orgId, twId, lock), retryDelay, delayUnit);
    }

    private void scheduleBranchUpdate(int orgId, String twId, AtomicBoolean lock)
    {
        lock.set(true);
        // Same unconditional flag set and retry delay as the trunk version, using the branch's
        // flag.
        scheduler.schedule(new BranchUpdateTask(this, orgId, twId, lock), retryDelay, delayUnit);
    }

    private ScheduledFuture<?> delayTrunkUpdate(int orgId, String twId, AtomicBoolean lock)
    {
        // compareAndSet makes the check and the claim one atomic step. Of two threads recording
        // changes for the same trunk at once, exactly one sees false and schedules; the other gets
        // null.
        if (lock.compareAndSet(false, true))
        {
            // Changes recorded during this fixed 2-second window find the flag already set and
            // schedule nothing more. The future is returned so the caller can see that a task was
            // queued.
            return scheduler.schedule(new DelayedTrunkUpdateTask(this, orgId, twId, lock), 2, TimeUnit.SECONDS);
        }
        else
        {
            // there is already a scheduled update that will do the job (including the current change)
            return null;
        }
    }

    private ScheduledFuture<?> delayBranchUpdate(int orgId, String twId, AtomicBoolean lock)
    {
        // Same atomic claim as delayTrunkUpdate, using the branch's flag and the branch task.
        if (lock.compareAndSet(false, true))
        {
            return scheduler.schedule(new DelayedBranchUpdateTask(this, orgId, twId, lock), 2, TimeUnit.SECONDS);
        }
        else
        {
            // there is already a scheduled update that will do the job (including the current change)
            return null;
        }
    }

    private ScheduledFuture<?> delayOrganizationUpdate(int orgId, AtomicBoolean lock)
    {
        // Unlike the trunk and branch versions, this is a separate get and then set. It is atomic
        // only because both callers hold synchronized(lock) around the call.
        if (!lock.get())
        {
            lock.set(true);
            return scheduler.schedule(new DelayedOrganizationUpdateTask(this, orgId, lock), 2, TimeUnit.SECONDS);
        }
        else
        {
            // there is already a scheduled update that will do the job (including the current change)
            return null;
        }
    }

    /**
     * Rebuilds usage from scratch for the current organization. With reset true, it first zeroes
     * the organization, deletes the recorded change rows and clears trunk and branch figures. It
     * then counts records, measures folders and asks the forms and Gantt services for their sizes,
     * writing results through updateOrganizationUsage and the accumulate methods. Everything
     * happens inside one transaction, which commits only if no step throws out to the outer catch.
     */
    public void recalculateAllDiskUsage(boolean reset)
    {
        VPOrganization organization = InstanceConfig.getCurrentOrganization();
        // Holds the organization's monitor for the whole run. updateOrganizationUsage later locks
        // the same domain's monitor on the same thread, which Java allows because monitors are
        // reentrant. Other threads' organization updates wait until this run ends.
        synchronized(organizationLock(organization.getDomain()))
        {
            PersistentTransaction transaction = null;
            try
            {
                // Every nested call below passes true as its pub-excel flag, so none of them opens
                // or commits its own transaction. Their writes all join this one.
                transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();

                // With reset, the organization's disk usage restarts from 2048 bytes converted to
                // kilobytes rather than from zero, and online storage restarts from zero.
                if (reset)
                {
                    // reset the organization usage
                    organization.setCurrentDiskUsage(SizeUnits.toKilobytes(2048));
                    organization.setCurrentOnlineStorageUsage(0);
                    VPOrganizationDAO.save(organization);

                    // delete all previous usage change records
                    VPOrganizationUsageChange[] changes = VPOrganizationUsageChangeDAO.listVPOrganizationUsageChangeByQuery(null, null);
                    // Rows listed with no condition and no order are deleted one by one within
                    // this transaction.
                    for (VPOrganizationUsageChange change : changes) VPOrganizationUsageChangeDAO.delete(change);

                    // reset the usages of all trunks and branches
                    TWProject[] projects = TWProjectDAO.listTWProjectByQuery(null, null);
                    // Only the six trunk fields and three branch fields this class tracks are
                    // zeroed, and their outdated marks are cleared. The scheduleProjectDiskUsage
                    // and scheduleBranchDiskUsage calls below then find no mark, so they mark each
                    // trunk and branch again and queue fresh updates.
                    for (TWProject project : projects)
                    {
                        project.setProjectDiskUsage(0);
                        project.setSelritiaDiskUsage(0);
                        project.setFileDiskUsage(0);
                        project.setTasifierDiskUsage(0);
                        project.setUeXcelerDiskUsage(0);
                        project.setFormsDiskUsage(0);
                        project.setDiskUsageOutDatedSinceRevision(null);
                        TWProjectDAO.save(project);
                        for (TWBranch branch : project.tWBranch.toArray())
                        {
                            branch.setProjectDiskUsage(0);
                            branch.setSelritiaDiskUsage(0);
                            branch.setFileDiskUsage(0);
                            branch.setDiskUsageOutDatedSinceRevision(null);
                            TWBranchDAO.save(branch);
                        }
                    }

                    // make sure all previous updates are committed before performing fresh disk usage calculations
                    VPServerDesignPersistentManager.instance().getSession().flush();
                }

                // ask the forms service for the disk usage of all forms of the organization, keyed by project id
                Map<Integer,Long> formsUsageMap = new HashMap<Integer, Long>();
                // The forms service replies with a JSON object whose keys are project ids written
                // as decimal strings and whose values are byte counts. Key 0 is used below as
                // organization-level usage.
                String url = AccessChecker.getInstance().getConfig().getBaseUrl() + "hook/vpserver";
                String parameter = "{\"request\":\"calculateDiskUsage\", \"orgId\": " + InstanceConfig.getCurrentOrganizationId() + "}";
                Map<String,String> headerMap = new HashMap<String, String>();
                headerMap.put("Content-Type", "application/json");
                // The token is built for the current organization id, with -1 and false as its
                // other arguments; the request body carries the same organization id.
                headerMap.put("Authorization", "Bearer " + JwtTokens.createUpdateToken(InstanceConfig.getCurrentOrganizationId(), -1, false));
                String responseJson = FormPoster.post(url, headerMap, parameter);
                // A null reply only logs an error and leaves the map empty, so forms add nothing
                // to the organization or to any project in this run.
                if (responseJson == null)
                {
                    Log2.error("Failed to calculate forms disk usage");
                }
                else
                {
                    // A reply that is not a JSON object, or a key that is not an integer, throws
                    // out to the outer catch. That rolls back the whole recalculation, including a
                    // reset.
                    JsonObject jsonObj = new JsonParser().parse(responseJson).getAsJsonObject();
                    Set<String> keySet = jsonObj.keySet();
                    for (String key : keySet)
                        formsUsageMap.put(Integer.parseInt(key), jsonObj.get(key).getAsLong());
                }

                // P1. accumulate disk usage at organization level
                long lOrgDiskUsage = 0;

                // a. calculate members usage, each member 2KB disk space
                VPUserCriteria userCriteria = new VPUserCriteria();
                // ignore managers
                userCriteria.managerRole.eq(false);
                userCriteria.setProjection(Projections.rowCount());
                // The row-count projection counts non-manager users; for example, 10 such users
                // add 10 × 2048 = 20480 bytes.
                long memberCount = ((Number) userCriteria.uniqueResult()).intValue();
                lOrgDiskUsage += (memberCount * 2048L);

                // b. calculate member groups usage, each group 1KB plus 512B per member
                long groupMemberCount = 0;
                VPUserGroupCriteria vpUserGroupCriteria = new VPUserGroupCriteria();
                vpUserGroupCriteria.setProjection(Projections.property("Id"));
                // One count query runs per group. For example, groups with 4, 5 and 0 members add
                // 3 × 1024 + 9 × 512 = 7680 bytes. A user who belongs to two groups is counted in
                // both.
                for (Object groupId : vpUserGroupCriteria.list().toArray())
                {
                    lOrgDiskUsage += 1024L;
                    VPUserCriteria vpUserCriteria2 = new VPUserCriteria();
                    vpUserCriteria2.createGroupsCriteria().Id.eq((Integer) groupId);
                    vpUserCriteria2.setProjection(Projections.rowCount());
                    groupMemberCount += ((Number) vpUserCriteria2.uniqueResult()).intValue();
                }
                lOrgDiskUsage += (groupMemberCount * 512L);

                // c. calculate tag usage, each tag 4KB disk space
                TmTagCriteria tagCriteria = new TmTagCriteria();
                tagCriteria.setProjection(Projections.rowCount());
                long tagCount = ((Number) tagCriteria.uniqueResult()).intValue();
                lOrgDiskUsage += (tagCount * 4096L);

                // d. calculate web diagrams usage, each web diagram 1KB disk space
                WebDiagramCriteria webDiagramCriteria = new WebDiagramCriteria();
                webDiagramCriteria.projectId.eq(0); // only web diagrams with project id 0
                webDiagramCriteria.setProjection(Projections.rowCount());
                long webDiagramCount = ((Number) webDiagramCriteria.uniqueResult()).intValue();
                // Only web diagrams with project id 0 are charged here; those tied to a project
                // are charged to that trunk further down.
                lOrgDiskUsage += (webDiagramCount * 1024L);

                // P2. accumulate online storage disk usage
                long lOrgOnlineStorageDiskUsage = 0;

                // a. web diagram folder usage
                lOrgOnlineStorageDiskUsage += directorySize(WebDiagramFiles.getWebDiagramDir(null));

                // b. Forms usage
                Long formsDiskUsage = formsUsageMap.get(0);
                // The key-0 forms figure and the Gantt size below are added to the disk-usage
                // total. Only the shared web diagram folder and the asset files feed the online
                // storage total.
                if (formsDiskUsage != null)
                {
                    lOrgDiskUsage += formsDiskUsage;
                }

                // c. Gantt usage
                try
                {
                    // Any failure in creating or querying the Gantt admin client is logged at
                    // debug level only, and the run continues without that size. close runs
                    // whenever the client was created.
                    MatrixAdminClient matrix = MatrixAdminClient.initAdmin();
                    try
                    {
                        lOrgDiskUsage += matrix.getTotalSize();
                    }
                    finally
                    {
                        matrix.close();
                    }
                }
                catch (Exception e)
                {
                    Log2.debug(e);
                }

                // d. WD Assets usage
                File assetFolder = WDAssetResource.getAssetFolder();
                // listFiles gives null when the asset folder is missing or unreadable, and that
                // counts as zero. Only top-level regular files are summed; subfolders are skipped.
                File[] assets = assetFolder.listFiles();
                if (assets != null)
                {
                    for (File asset : assets)
                    {
                        if (asset.isFile()) lOrgOnlineStorageDiskUsage += asset.length();
                    }
                }

                // Both totals are written only when the disk total is positive, so with a zero
                // disk total the online storage measured above is not written either.
                // updateNumberToClear is false here, so the expiry date is never touched by a
                // recalculation.
                if (lOrgDiskUsage > 0)
                {
                    // update organization disk usage
                    updateOrganizationUsage(SizeUnits.toKilobytes(lOrgDiskUsage), SizeUnits.toKilobytes(lOrgOnlineStorageDiskUsage), false, true);
                }

                // P3. accumulate disk usage at project level
                for (TWProject project : TWProjectDAO.listTWProjectByQuery(null, null))
                {
                    // Deleted trunks are skipped entirely, together with all of their branches.
                    if (project.getDeleted()) continue;

                    // Revision -1 marks the trunk outdated inside the open transaction and queues
                    // a full trunk update. Without a reset, a trunk that is already outdated is
                    // left unchanged by this call.
                    scheduleProjectDiskUsage(project, -1, true);

                    // Index 0 holds the trunk cache image, 1 the publisher attachments, 2 the
                    // uexceler files and 3 the project's web diagram files, all in bytes. The
                    // counts below add estimated sizes on top of the first three.
                    long[] result = calculateProjectUsages(project.getProjectDir(), project.getTwId());
                    long lTrunkCacheDiskUsage = result[0];
                    long lAttachmentDiskUsage = result[1];
                    long lUexcelerDiskUsage = result[2];
                    long lWebDiagramDiskUsage = result[3];

                    // accumulate project diskusage: a. project level
                    // 1. users in the project 512B
                    VPUser_TWProjectCriteria userCriteria1 = new VPUser_TWProjectCriteria();
                    userCriteria1.createTWProjectCriteria().Id.eq(project.getId());
                    userCriteria1.setProjection(Projections.rowCount());
                    // Users are matched on the trunk's database id, project.getId().
                    lTrunkCacheDiskUsage += ((Number) userCriteria1.uniqueResult()).intValue() * 512L;

                    // 2. project auth groups 1KB
                    VPUserGroup_TWProjectCriteria userCriteria2 = new VPUserGroup_TWProjectCriteria();
                    userCriteria2.createTWProjectCriteria().Id.eq(project.getId());
                    userCriteria2.setProjection(Projections.rowCount());
                    lTrunkCacheDiskUsage += ((Number) userCriteria2.uniqueResult()).intValue() * 1024L;

                    // 3. web diagram 1KB per
                    WebDiagramCriteria wdCriteria = new WebDiagramCriteria();
                    wdCriteria.projectId.eq(project.getProjectId());
                    wdCriteria.setProjection(Projections.rowCount());
                    lTrunkCacheDiskUsage += ((Number) wdCriteria.uniqueResult()).intValue() * 1024L;

                    // The trunk cache total is recorded as a type 'p' change. Each category is
                    // converted to kilobytes on its own, so any rounding in the conversion happens
                    // per category, and a zero total records nothing.
                    if (lTrunkCacheDiskUsage > 0) accumulateProjectDiskUsage(project, SizeUnits.toKilobytes(lTrunkCacheDiskUsage), 'p', true);

                    // accumulate project diskusage: b. publisher
                    // 4. viewers 1KB per
                    TWPublisherViewerCriteria viewerCriteria = new TWPublisherViewerCriteria();
                    viewerCriteria.createProjectCriteria().Id.eq(project.getId());
                    viewerCriteria.setProjection(Projections.rowCount());
                    lAttachmentDiskUsage += ((Number) viewerCriteria.uniqueResult()).intValue() * 1024L;

                    // 5. viewer groups 1KB per
                    TWPublisherGroupViewerCriteria viewerGroupCriteria = new TWPublisherGroupViewerCriteria();
                    viewerGroupCriteria.createProjectCriteria().Id.eq(project.getId());
                    viewerGroupCriteria.setProjection(Projections.rowCount());
                    lAttachmentDiskUsage += ((Number) viewerGroupCriteria.uniqueResult()).intValue() * 1024L;

                    // 6. shared diagrams 1KB per
                    TWPublishSharedDiagramCriteria publisherDiagramCriteria = new TWPublishSharedDiagramCriteria();
                    // Shared diagrams are reached through the published diagram they belong to,
                    // and from there through that diagram's project.
                    publisherDiagramCriteria.createPublishDiagramCriteria().createProjectCriteria().Id.eq(project.getId());
                    publisherDiagramCriteria.setProjection(Projections.rowCount());
                    lAttachmentDiskUsage += ((Number) publisherDiagramCriteria.uniqueResult()).intValue() * 1024L;

                    // 7. diagram shares 512B per
                    PmDiagramShareCriteria shareDiagramCriteria = new PmDiagramShareCriteria();
                    shareDiagramCriteria.createDiagramCriteria().projectId.eq(project.getId());
                    shareDiagramCriteria.setProjection(Projections.rowCount());
                    lAttachmentDiskUsage += ((Number) shareDiagramCriteria.uniqueResult()).intValue() * 512L;

                    // 8. reply attachment size
                    TWPublisherTopicCriteria publisherCriteria = new TWPublisherTopicCriteria();
                    publisherCriteria.projectId.eq(project.getTwId());
                    // Replies and their attachments are joined, so the sum covers every attachment
                    // on every reply in the trunk's topics. A trunk with none gives a null SQL
                    // sum, which is why rowCount is checked for null.
                    publisherCriteria.createCriteria("ORM_Replies", "aliasReplies").createCriteria("ORM_Attachments", "aliasAttachments");
                    publisherCriteria.setProjection(Projections.sum("aliasAttachments.size" ));
                    Number rowCount = (Number) publisherCriteria.uniqueResult();
                    if (rowCount != null) lAttachmentDiskUsage += rowCount.longValue();

                    // 9. reply attachments 2KB per
                    TWPublisherTopicCriteria publisherCriteria2 = new TWPublisherTopicCriteria();
                    publisherCriteria2.projectId.eq(project.getTwId());
                    publisherCriteria2.createCriteria("ORM_Replies", "aliasReplies").createCriteria("ORM_Attachments", "aliasAttachments");
                    // The not-null restriction counts attachment rows rather than replies. For
                    // example, 3 attachments add 3 × 2048 = 6144 bytes on top of their summed
                    // sizes.
                    publisherCriteria2.add(Restrictions.isNotNull("aliasAttachments.id"));
                    publisherCriteria2.setProjection(Projections.rowCount());
                    rowCount = (Number) publisherCriteria2.uniqueResult();
                    if (rowCount != null) lAttachmentDiskUsage += rowCount.longValue() * 2048;

                    // 10. published diagrams 4KB per, plus 512B per watcher
                    TWPublishDiagramCriteria projectDiagramCriteria = new TWPublishDiagramCriteria();
                    projectDiagramCriteria.createProjectCriteria().Id.eq(project.getId());
                    projectDiagramCriteria.setProjection(Projections.property("Id"));
                    // One watcher-count query runs per published diagram. For example, 2 diagrams
                    // with 3 and 0 watchers add 2 × 4096 + 3 × 512 = 9728 bytes.
                    for (Object diagramId : projectDiagramCriteria.list().toArray())
                    {
                        int id = (Integer) diagramId;
                        lAttachmentDiskUsage += 4096L;
                        VPUserCriteria watcherCriteria = new VPUserCriteria();
                        watcherCriteria.createWatchedDiagramCriteria().Id.eq(id);
                        watcherCriteria.setProjection(Projections.rowCount());
                        lAttachmentDiskUsage += ((Number) watcherCriteria.uniqueResult()).intValue() * 512L;
                    }

                    // Publisher figures are recorded as type 'm', again only when the total is
                    // positive.
                    if (lAttachmentDiskUsage > 0) accumulateProjectDiskUsage(project, SizeUnits.toKilobytes(lAttachmentDiskUsage), 'm', true);

                    // accumulate project diskusage: c. tasifier
                    long lTasifierDiskUsage = 0;
                    // 1. milestone 4KB per
                    TmMilestoneCriteria milestoneCriteria = new TmMilestoneCriteria();
                    // Tasifier records are matched on the trunk's getProjectId(), while the
                    // uexceler records further down are matched on its TwId.
                    milestoneCriteria.twProjectId.eq(project.getProjectId());
                    milestoneCriteria.setProjection(Projections.rowCount());
                    lTasifierDiskUsage += ((Number) milestoneCriteria.uniqueResult()).intValue() * 4096L;
                    Log2.debug("milestone lTasifierDiskUsage=" + lTasifierDiskUsage);

                    // 2. task 5KB per
                    TmTaskCriteria taskCriteria = new TmTaskCriteria();
                    taskCriteria.createMilestoneCriteria().twProjectId.eq(project.getProjectId());
                    taskCriteria.setProjection(Projections.rowCount());
                    lTasifierDiskUsage += ((Number) taskCriteria.uniqueResult()).intValue() * 5120L;
                    Log2.debug("task lTasifierDiskUsage=" + lTasifierDiskUsage);

                    // 3.1 task tag 1KB
                    TmTaskCriteria taskCriteria2 = new TmTaskCriteria();
                    taskCriteria2.createMilestoneCriteria().twProjectId.eq(project.getProjectId());
                    // Joining tags turns the row count into task–tag pairs. A task with 3 tags
                    // adds 3 × 1024 bytes, and a task with no tags adds nothing.
                    taskCriteria2.createTagsCriteria();
                    taskCriteria2.setProjection(Projections.rowCount());
                    lTasifierDiskUsage += ((Number) taskCriteria2.uniqueResult()).intValue() * 1024L;
                    Log2.debug("tasktag lTasifierDiskUsage=" + lTasifierDiskUsage);

                    // 3.2 task attachment 2KB per
                    TmTaskCriteria taskCriteria3 = new TmTaskCriteria();
                    taskCriteria3.createMilestoneCriteria().twProjectId.eq(project.getProjectId());
                    taskCriteria3.createAttachmentsCriteria();
                    taskCriteria3.setProjection(Projections.rowCount());
                    lTasifierDiskUsage += ((Number) taskCriteria3.uniqueResult()).intValue() * 2048L;
                    Log2.debug("attachment lTasifierDiskUsage=" + lTasifierDiskUsage);

                    // 3.3 size of task attachments not deleted
                    TmTaskCriteria taskCriteria4 = new TmTaskCriteria();
                    taskCriteria4.createMilestoneCriteria().twProjectId.eq(project.getProjectId());
                    // Only attachments not flagged as deleted are summed by size. The 2048-byte
                    // per-attachment charge above counts every attachment row, deleted or not.
                    taskCriteria4.createAlias("ORM_Attachments", "aliasAttachments");
                    taskCriteria4.add(Restrictions.eq("aliasAttachments.deleted", false));
                    taskCriteria4.setProjection(Projections.sum("aliasAttachments.size"));
                    rowCount = (Number) taskCriteria4.uniqueResult();
                    if (rowCount != null) lTasifierDiskUsage += rowCount.longValue();
                    Log2.debug("attachment size lTasifierDiskUsage=" + lTasifierDiskUsage);

                    // 4. story 3KB per
                    TmStoryCriteria storyCriteria = new TmStoryCriteria();
                    storyCriteria.createTaskCriteria().createMilestoneCriteria().twProjectId.eq(project.getProjectId());
                    storyCriteria.setProjection(Projections.rowCount());
                    lTasifierDiskUsage += ((Number) storyCriteria.uniqueResult()).intValue() * 3072L;
                    Log2.debug("story lTasifierDiskUsage=" + lTasifierDiskUsage);

                    // 5.1 story tag 1KB
                    TmStoryCriteria storyCriteria2 = new TmStoryCriteria();
                    storyCriteria2.createTaskCriteria().createMilestoneCriteria().twProjectId.eq(project.getProjectId());
                    storyCriteria2.createTagsCriteria();
                    storyCriteria2.setProjection(Projections.rowCount());
                    lTasifierDiskUsage += ((Number) storyCriteria2.uniqueResult()).intValue() * 1024L;
                    Log2.debug("story tag lTasifierDiskUsage=" + lTasifierDiskUsage);

                    // 5.2 task followers 1KB
                    TmTaskCriteria taskCriteria5 = new TmTaskCriteria();
                    taskCriteria5.createMilestoneCriteria().twProjectId.eq(project.getProjectId());
                    taskCriteria5.createFollowersCriteria();
                    taskCriteria5.setProjection(Projections.rowCount());
                    lTasifierDiskUsage += ((Number) taskCriteria5.uniqueResult()).intValue() * 1024L;
                    Log2.debug("follower lTasifierDiskUsage=" + lTasifierDiskUsage);

                    // 5.3 task message 2KB
                    TmMessageCriteria messageCriteria = new TmMessageCriteria();
                    messageCriteria.createTaskCriteria().createMilestoneCriteria().twProjectId.eq(project.getProjectId());
                    messageCriteria.setProjection(Projections.rowCount());
                    lTasifierDiskUsage += ((Number) messageCriteria.uniqueResult()).intValue() * 2048L;
                    Log2.debug("message lTasifierDiskUsage=" + lTasifierDiskUsage);

                    // 6. message stories 1KB
                    TmMessageCriteria messageCriteria2 = new TmMessageCriteria();
                    messageCriteria2.createTaskCriteria().createMilestoneCriteria().twProjectId.eq(project.getProjectId());
                    messageCriteria2.createStoriesCriteria();
                    messageCriteria2.setProjection(Projections.rowCount());
                    lTasifierDiskUsage += ((Number) messageCriteria2.uniqueResult()).intValue() * 1024L;
                    Log2.debug("message story lTasifierDiskUsage=" + lTasifierDiskUsage);

                    // Recorded as type 't'. The branch loop below records no tasifier figure, and
                    // accumulateBranchDiskUsage reports it when a branch is given one.
                    if (lTasifierDiskUsage > 0) accumulateProjectDiskUsage(project, SizeUnits.toKilobytes(lTasifierDiskUsage), 't', true);

                    // accumulate project diskusage: d. uexceler (starting from the ux cache files)

                    // 1. usecase 4KB
                    UxUseCaseCriteria useCaseCriteria = new UxUseCaseCriteria();
                    useCaseCriteria.twProjectId.eq(project.getTwId());
                    useCaseCriteria.setProjection(Projections.rowCount());
                    // This total starts from the uexceler folder size in result[2] rather than
                    // from zero.
                    lUexcelerDiskUsage += ((Number) useCaseCriteria.uniqueResult()).intValue() * 4096L;
                    Log2.debug("usecase lUexcelerDiskUsage=" + lUexcelerDiskUsage);

                    // 2. usecaseprimaryactors 1KB
                    Query query = VPServerDesignPersistentManager.instance().getSession().createQuery(
                            "select size(uc.ORM_PrimaryActorModels) from " + UxUseCase.class.getName() + " uc where " + "orgId" + " = :orgId and " + "twProjectId" + " = :projectId");
                    // HQL size() returns the number of primary actors for each matching use case,
                    // one row per use case, and sizeSum adds them up. These size() queries also
                    // filter on the current organization id.
                    query.setInteger("orgId", InstanceConfig.getCurrentOrganizationId());
                    query.setString("projectId", project.getTwId());
                    lUexcelerDiskUsage += sizeSum(query) * 1024L;
                    Log2.debug("usecasePrimaryActors lUexcelerDiskUsage=" + lUexcelerDiskUsage);

                    // 3. usecasestatement 4KB
                    UxUseCaseStatementCriteria useCaseStatementCriteria = new UxUseCaseStatementCriteria();
                    useCaseStatementCriteria.twProjectId.eq(project.getTwId());
                    useCaseStatementCriteria.setProjection(Projections.rowCount());
                    lUexcelerDiskUsage += ((Number) useCaseStatementCriteria.uniqueResult()).intValue() * 4096L;
                    Log2.debug("usecasestatement lUexcelerDiskUsage=" + lUexcelerDiskUsage);

                    // 4. userstory 4KB per
                    UxUserStoryCriteria userStoryCriteria = new UxUserStoryCriteria();
                    userStoryCriteria.twProjectId.eq(project.getTwId());
                    userStoryCriteria.setProjection(Projections.rowCount());
                    lUexcelerDiskUsage += ((Number) userStoryCriteria.uniqueResult()).intValue() * 4096L;
                    Log2.debug("userstory lUexcelerDiskUsage=" + lUexcelerDiskUsage);

                    // 5. userstoryconfirmation 2KB
                    UxUserStoryConfirmationCriteria userStoryConfirmationCriteria = new UxUserStoryConfirmationCriteria();
                    userStoryConfirmationCriteria.createUserStoryCriteria().twProjectId.eq(project.getTwId());
                    userStoryConfirmationCriteria.setProjection(Projections.rowCount());
                    lUexcelerDiskUsage += ((Number) userStoryConfirmationCriteria.uniqueResult()).intValue() * 2048L;
                    Log2.debug("userstoryconfirmation lUexcelerDiskUsage=" + lUexcelerDiskUsage);

                    // 6. userstoryconversation 2KB
                    UxUserStoryConversationCriteria userStoryConversationCriteria = new UxUserStoryConversationCriteria();
                    userStoryConversationCriteria.createUserStoryCriteria().twProjectId.eq(project.getTwId());
                    userStoryConversationCriteria.setProjection(Projections.rowCount());
                    lUexcelerDiskUsage += ((Number) userStoryConversationCriteria.uniqueResult()).intValue() * 2048L;
                    Log2.debug("userstoryConversation lUexcelerDiskUsage=" + lUexcelerDiskUsage);

                    // 7. userstorytag 1KB
                    query = VPServerDesignPersistentManager.instance().getSession().createQuery(
                            "select size(us.ORM_Tags) from " + UxUserStory.class.getName() + " us where " + "orgId" + " = :orgId and " + "twProjectId" + " = :projectId");
                    query.setInteger("orgId", InstanceConfig.getCurrentOrganizationId());
                    query.setString("projectId", project.getTwId());
                    lUexcelerDiskUsage += sizeSum(query) * 1024L;
                    Log2.debug("userstorytag lUexcelerDiskUsage=" + lUexcelerDiskUsage);

                    // 8. userstorylog 2KB
                    query = VPServerDesignPersistentManager.instance().getSession().createQuery(
                            "select size(us.ORM_Logs) from " + UxUserStory.class.getName() + " us where " + "orgId" + " = :orgId and " + "twProjectId" + " = :projectId");
                    query.setInteger("orgId", InstanceConfig.getCurrentOrganizationId());
                    query.setString("projectId", project.getTwId());
                    lUexcelerDiskUsage += sizeSum(query) * 2048L;
                    Log2.debug("userstorylog lUexcelerDiskUsage=" + lUexcelerDiskUsage);

                    // 9. userstoryreference 2KB
                    query = VPServerDesignPersistentManager.instance().getSession().createQuery(
                            "select size(us.ORM_References) from " + UxUserStory.class.getName() + " us where " + "orgId" + " = :orgId and " + "twProjectId" + " = :projectId");
                    query.setInteger("orgId", InstanceConfig.getCurrentOrganizationId());
                    query.setString("projectId", project.getTwId());
                    lUexcelerDiskUsage += sizeSum(query) * 2048L;
                    Log2.debug("userstoryReference lUexcelerDiskUsage=" + lUexcelerDiskUsage);

                    // 10. userstorylogtag 1KB
                    UxUserStoryCriteria userStoryCriteria2 = new UxUserStoryCriteria();
                    userStoryCriteria2.twProjectId.eq(project.getTwId());
                    // Joining logs and then their tags counts log–tag pairs across all of the
                    // trunk's user stories.
                    userStoryCriteria2.createLogsCriteria().createTagsCriteria();
                    userStoryCriteria2.setProjection(Projections.rowCount());
                    rowCount = (Number) userStoryCriteria2.uniqueResult();
                    if (rowCount != null) lUexcelerDiskUsage += rowCount.longValue() * 1024;

                    // 11. userstorylogmember 1KB
                    UxUserStoryCriteria userStoryCriteria3 = new UxUserStoryCriteria();
                    userStoryCriteria3.twProjectId.eq(project.getTwId());
                    userStoryCriteria3.createLogsCriteria().createMembersCriteria();
                    userStoryCriteria3.setProjection(Projections.rowCount());
                    rowCount = (Number) userStoryCriteria3.uniqueResult();
                    if (rowCount != null) lUexcelerDiskUsage += rowCount.longValue() * 1024;

                    // 12. sprint 2KB
                    UxSprintCriteria sprintCriteria = new UxSprintCriteria();
                    sprintCriteria.twProjectId.eq(project.getTwId());
                    sprintCriteria.setProjection(Projections.rowCount());
                    lUexcelerDiskUsage += ((Number) sprintCriteria.uniqueResult()).intValue() * 2048L;
                    Log2.debug("sprint lUexcelerDiskUsage=" + lUexcelerDiskUsage);

                    // 13. sprintmemberuserstory 1KB
                    UxSprintMemberUserStoryCriteria sprintMemberUserStoryCriteria = new UxSprintMemberUserStoryCriteria();
                    sprintMemberUserStoryCriteria.createUserStoryCriteria().twProjectId.eq(project.getTwId());
                    sprintMemberUserStoryCriteria.setProjection(Projections.rowCount());
                    lUexcelerDiskUsage += ((Number) sprintMemberUserStoryCriteria.uniqueResult()).intValue() * 1024L;
                    Log2.debug("sprintmemberuserstory lUexcelerDiskUsage=" + lUexcelerDiskUsage);

                    // 14. sprintmember 1KB
                    UxSprintMemberUserStoryCriteria sprintMemberUserStoryCriteria2 = new UxSprintMemberUserStoryCriteria();
                    sprintMemberUserStoryCriteria2.createUserStoryCriteria().twProjectId.eq(project.getTwId());
                    // With the sprint member join added, the count becomes one row per pair of
                    // sprint-member story link and member.
                    sprintMemberUserStoryCriteria2.createSprintMemberCriteria();
                    sprintMemberUserStoryCriteria2.setProjection(Projections.rowCount());
                    lUexcelerDiskUsage += ((Number) sprintMemberUserStoryCriteria2.uniqueResult()).intValue() * 1024L;
                    Log2.debug("sprintmember lUexcelerDiskUsage=" + lUexcelerDiskUsage);

                    // 15. Tag 4KB
                    UxTagCriteria tagCriteria2 = new UxTagCriteria();
                    tagCriteria2.twProjectId.eq(project.getTwId());
                    tagCriteria2.setProjection(Projections.rowCount());
                    lUexcelerDiskUsage += ((Number) tagCriteria2.uniqueResult()).intValue() * 4096L;
                    Log2.debug("tag lUexcelerDiskUsage=" + lUexcelerDiskUsage);

                    // 16. referenceddiagram 2KB
                    UxReferencedDiagramCriteria referencedDiagramCriteria = new UxReferencedDiagramCriteria();
                    referencedDiagramCriteria.twProjectId.eq(project.getTwId());
                    referencedDiagramCriteria.setProjection(Projections.rowCount());
                    lUexcelerDiskUsage += ((Number) referencedDiagramCriteria.uniqueResult()).intValue() * 2048L;
                    Log2.debug("referencedDiagram lUexcelerDiskUsage=" + lUexcelerDiskUsage);

                    // 17. ScCard 1KB
                    ScCardCriteria criteria2 = new ScCardCriteria();
                    // Cards and releases are matched on getProjectId(), like the tasifier records.
                    criteria2.projectId.eq(project.getProjectId());
                    criteria2.setProjection(Projections.rowCount());
                    lUexcelerDiskUsage += ((Number) criteria2.uniqueResult()).intValue() * 1024L;
                    Log2.debug("card lUexcelerDiskUsage=" + lUexcelerDiskUsage);

                    // 18. ScRelease 1KB
                    ScReleaseCriteria criteria3 = new ScReleaseCriteria();
                    criteria3.projectId.eq(project.getProjectId());
                    criteria3.setProjection(Projections.rowCount());
                    lUexcelerDiskUsage += ((Number) criteria3.uniqueResult()).intValue() * 1024L;
                    Log2.debug("release lUexcelerDiskUsage=" + lUexcelerDiskUsage);

                    // Uexceler figures, folder size included, are recorded as type 'x'.
                    if (lUexcelerDiskUsage > 0) accumulateProjectDiskUsage(project, SizeUnits.toKilobytes(lUexcelerDiskUsage), 'x', true);

                    // accumulate project diskusage: e. forms
                    long lProjectFormsDiskUsage = 0;
                    // Forms usage is looked up by getProjectId(). A project missing from the
                    // reply, or every project when the forms call failed, adds nothing.
                    Long projectFormsDiskUsage = formsUsageMap.get(project.getProjectId());
                    if (projectFormsDiskUsage != null) lProjectFormsDiskUsage += projectFormsDiskUsage;

                    if (lProjectFormsDiskUsage > 0) accumulateProjectDiskUsage(project, SizeUnits.toKilobytes(lProjectFormsDiskUsage), 'r', true);

                    // The project's web diagram files go straight into organization online
                    // storage, not onto the trunk record, and only when their size is nonzero.
                    if (lWebDiagramDiskUsage != 0) updateOrganizationUsage(0, SizeUnits.toKilobytes(lWebDiagramDiskUsage), false, true);

                    for (TWBranch branch : project.tWBranch.toArray())
                    {
                        // Deleted branches are skipped. Each remaining branch is marked outdated
                        // with revision 1, where the trunk call uses -1; after a reset its mark is
                        // cleared, so the mark is set and a full branch update is queued.
                        if (branch.getDelete()) continue;

                        // calculate branch cache, publisher attachments
                        scheduleBranchDiskUsage(branch, 1, true);

                        // For branches, only the cache image and attachment entries of the result
                        // are used; the uexceler and web diagram entries are ignored.
                        result = calculateProjectUsages(branch.getProjectDir(), branch.getTwId());
                        lTrunkCacheDiskUsage = result[0];
                        lAttachmentDiskUsage = result[1];

                        // accumulate branch diskusage: a. project level
                        // 1. users in the branch 512B
                        VPUser_TWProjectCriteria userCriteria3 = new VPUser_TWProjectCriteria();
                        userCriteria3.createTWBranchCriteria().Id.eq(branch.getId());
                        userCriteria3.setProjection(Projections.rowCount());
                        lTrunkCacheDiskUsage += ((Number) userCriteria3.uniqueResult()).intValue() * 512L;

                        // 2. project auth groups 1KB
                        VPUserGroup_TWProjectCriteria userCriteria4 = new VPUserGroup_TWProjectCriteria();
                        userCriteria4.createTWBranchCriteria().Id.eq(branch.getId());
                        userCriteria4.setProjection(Projections.rowCount());
                        lTrunkCacheDiskUsage += ((Number) userCriteria4.uniqueResult()).intValue() * 1024L;

                        // Branches record only type 'p' and type 'm' figures. Tasifier, uexceler
                        // and forms usage is counted per trunk only.
                        if (lTrunkCacheDiskUsage > 0) accumulateBranchDiskUsage(branch, SizeUnits.toKilobytes(lTrunkCacheDiskUsage), 'p', true);

                        // accumulate branch diskusage: b. publisher
                        // 3. viewers 1KB per
                        TWPublisherViewerCriteria viewerCriteria2 = new TWPublisherViewerCriteria();
                        viewerCriteria2.createBranchCriteria().Id.eq(branch.getId());
                        viewerCriteria2.setProjection(Projections.rowCount());
                        lAttachmentDiskUsage += ((Number) viewerCriteria2.uniqueResult()).intValue() * 1024L;

                        // 4. viewer groups 1KB per
                        TWPublisherGroupViewerCriteria viewerGroupCriteria2 = new TWPublisherGroupViewerCriteria();
                        viewerGroupCriteria2.createBranchCriteria().Id.eq(branch.getId());
                        viewerGroupCriteria2.setProjection(Projections.rowCount());
                        lAttachmentDiskUsage += ((Number) viewerGroupCriteria2.uniqueResult()).intValue() * 1024L;

                        // 5. shared diagrams 1KB per
                        TWPublishSharedDiagramCriteria publisherDiagramCriteria2 = new TWPublishSharedDiagramCriteria();
                        publisherDiagramCriteria2.createPublishDiagramCriteria().createBranchCriteria().Id.eq(branch.getId());
                        publisherDiagramCriteria2.setProjection(Projections.rowCount());
                        lAttachmentDiskUsage += ((Number) publisherDiagramCriteria2.uniqueResult()).intValue() * 1024L;

                        // 6. reply attachment size
                        TWPublisherTopicCriteria publisherCriteria3 = new TWPublisherTopicCriteria();
                        publisherCriteria3.projectId.eq(branch.getTwId());
                        publisherCriteria3.createCriteria("ORM_Replies", "aliasReplies").createCriteria("ORM_Attachments", "aliasAttachments");
                        publisherCriteria3.setProjection(Projections.sum("aliasAttachments.size"));
                        rowCount = (Number) publisherCriteria3.uniqueResult();
                        if (rowCount != null) lAttachmentDiskUsage += rowCount.longValue();

                        // 7. reply attachments 2KB per
                        TWPublisherTopicCriteria publisherCriteria4 = new TWPublisherTopicCriteria();
                        publisherCriteria4.projectId.eq(branch.getTwId());
                        publisherCriteria4.createCriteria("ORM_Replies", "aliasReplies").createCriteria("ORM_Attachments", "aliasAttachments");
                        publisherCriteria4.add(Restrictions.isNotNull("aliasAttachments.id"));
                        publisherCriteria4.setProjection(Projections.rowCount());
                        rowCount = (Number) publisherCriteria4.uniqueResult();
                        if (rowCount != null) lAttachmentDiskUsage += rowCount.longValue() * 2048;

                        // 8. published diagrams 4KB per, plus 512B per watcher
                        TWPublishDiagramCriteria diagramCriteria = new TWPublishDiagramCriteria();
                        diagramCriteria.createBranchCriteria().Id.eq(branch.getId());
                        diagramCriteria.setProjection(Projections.property("Id"));
                        for (Object diagramId : diagramCriteria.list().toArray())
                        {
                            int id = (Integer) diagramId;
                            lAttachmentDiskUsage += 4096L;
                            VPUserCriteria vpUserCriteria = new VPUserCriteria();
                            vpUserCriteria.createWatchedDiagramCriteria().Id.eq(id);
                            vpUserCriteria.setProjection(Projections.rowCount());
                            lAttachmentDiskUsage += ((Number) vpUserCriteria.uniqueResult()).intValue() * 512L;
                        }

                        if (lAttachmentDiskUsage > 0) accumulateBranchDiskUsage(branch, SizeUnits.toKilobytes(lAttachmentDiskUsage), 'm', true);
                    }
                }
                // A single commit covers the reset, the recorded changes, the outdated marks and
                // the organization totals. Update tasks queued during the loop are already waiting
                // on the scheduler by this point.
                transaction.commit();

            } catch (Throwable e) {
                // On failure, everything written in this transaction is rolled back. Tasks already
                // handed to the scheduler and flags already set are not undone.
                Log2.logException(e);
                if (transaction != null) try { transaction.rollback(); } catch (PersistentException e2) { Log2.logException(e2); }
            }
        }
    }

    /**
     * Sums the lengths of regular files below the given path, recursing into directories; a path
     * that is neither a file nor a directory, such as a missing one, counts as 0. For example, a
     * folder with files of 100 and 200 bytes and a subfolder holding 50 bytes gives 350.
     */
    private long directorySize(File file)
    {
        if (file.isFile()) return file.length();

        if (file.isDirectory())
        {
            long size = 0;
            for (File child : file.listFiles()) size += directorySize(child);
            return size;
        }
        return 0;
    }

    // return [trunk cache usage, post attachment usage, uexceler files usage, web diagram files usage]
    private long[] calculateProjectUsages(String projectDir, String projectTwId) throws PersistentException
    {
        long lTrunkCacheDiskUsage = 0;
        long lAttachmentDiskUsage = 0;
        long lUexcelerDiskUsage = 0;
        long lWebDiagramDiskUsage = 0;


        // cache files: the project image counts as trunk cache, everything else as attachments
        File cacheFolder = new File(InstanceConfig.getCurrentOrganization().getRepositoryFolder(), projectDir + "/cache");
        // Each of the three folders is optional; a missing one leaves its total at 0.
        if (cacheFolder.exists() && cacheFolder.isDirectory())
        {
            // Only the file named after the TwId with a .png suffix counts as trunk cache; for
            // TwId abc that is abc.png. Every other file or subfolder in the cache folder counts
            // as attachment usage.
            String projectContentFilename = projectTwId + ".png";
            for (File file : cacheFolder.listFiles())
            {
                if (file.isFile())
                {
                    if (projectContentFilename.equals(file.getName()))
                    {
                        lTrunkCacheDiskUsage += file.length();
                        continue;
                    }
                    else
                    {
                        lAttachmentDiskUsage += file.length();
                    }
                }
                else
                {
                    // recursively count cache sub folder
                    lAttachmentDiskUsage += FileOps.sizeOf(file);
                }
            }
        }

        // web diagram files
        File webDiagramFolder = new File(InstanceConfig.getCurrentOrganization().getRepositoryFolder(), projectDir + "/webdiagram");
        if (webDiagramFolder.exists() && webDiagramFolder.isDirectory())
        {
            for (File file : webDiagramFolder.listFiles())
            {
                if (file.isFile())
                    lWebDiagramDiskUsage += file.length();
                else
                    lWebDiagramDiskUsage += FileOps.sizeOf(file);
            }
        }

        // calculate ux cache files
        File uxCacheFolder = new File(InstanceConfig.getCurrentOrganization().getRepositoryFolder(), projectDir + "/uexceler");
        if (uxCacheFolder.exists() && uxCacheFolder.isDirectory())
        {
            for (File file : uxCacheFolder.listFiles())
            {
                if (!file.isFile())
                    lUexcelerDiskUsage += FileOps.sizeOf(file);
                else
                    lUexcelerDiskUsage += file.length();
            }
        }

        // Topics are matched on the TwId passed in, so for a branch these are the branch's own
        // topics.
        TWPublisherTopicCriteria publisherCriteria = new TWPublisherTopicCriteria();
        publisherCriteria.projectId.eq(projectTwId);
        // calculate forum topic
        for (TWPublisherTopic topic : publisherCriteria.listTWPublisherTopic())
        {
            // for each topic, count 5KB
            lAttachmentDiskUsage += 5120L;

            // for each topic, count 4KB per item except the first item
            TWPublisherTopicContentCriteria contentCriteria = new TWPublisherTopicContentCriteria();
            contentCriteria.createReplyToTopicCriteria().Id.eq(topic.getId());
            contentCriteria.setProjection(Projections.rowCount());
            long topicItemCount2 = ((Number) contentCriteria.uniqueResult()).intValue();
            // A topic with N content rows costs 5120 + (N − 1) × 4096 bytes; for example, 3 items
            // give 13312. With no content rows, the topic nets 5120 − 4096 = 1024 bytes.
            lAttachmentDiskUsage += (topicItemCount2 - 1) * 4096L;
        }

        // calculate subscription
        TWPublisherUpdateCriteria updateCriteria = new TWPublisherUpdateCriteria();
        // Each subscription row for this TwId adds 2048 bytes.
        updateCriteria.twProjectId.eq(projectTwId);
        updateCriteria.setProjection(Projections.rowCount());
        lAttachmentDiskUsage += ((Number) updateCriteria.uniqueResult()).intValue() * 2048L;

        TWPublisherTopicContentCriteria contentCriteria2 = new TWPublisherTopicContentCriteria();
        contentCriteria2.createReplyToTopicCriteria().projectId.eq(projectTwId);
        // Only content ids returned as numbers are used. Each one is resolved to an attachment
        // file, and only files that exist add their length.
        contentCriteria2.setProjection(Projections.property("topicContentId"));
        for (Object contentId : contentCriteria2.list())
        {
            if (contentId instanceof Number)
            {
                File attachment = AttachmentFiles.getAttachmentFile(((Number) contentId).intValue());
                if (attachment != null && attachment.exists())
                {
                    lAttachmentDiskUsage += attachment.length();
                }
            }
        }

        // recalculateAllDiskUsage reads the values by their position in this array, so the order
        // matters.
        return new long[] {lTrunkCacheDiskUsage, lAttachmentDiskUsage, lUexcelerDiskUsage, lWebDiagramDiskUsage};
    }


    public void shutdown()
    {
        // Queued update tasks are dropped and a running one is interrupted. The scheduler is never
        // recreated, so later scheduling calls are rejected, and the callers' catch blocks log
        // that.
        scheduler.shutdownNow();
    }

    /**
     * Queues updates for all pending work found in the database. Organizations, trunks and
     * branches with recorded changes get delayed updates, and trunks and branches marked outdated
     * get full updates. Each of the five steps has its own try, so a failing query only skips that
     * step.
     */
    public void schedulePendingUpdates()
    {
        // schedule updates for all pending usage changes and outdated trunks and branches

        // schedule organization updates for organization-level usage changes
        try
        {
            PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
            StringBuffer buffer = new StringBuffer();
            // Change rows with neither a trunk nor a branch TwId are organization-level. Grouping
            // by orgId yields each organization id once.
            Object[] ous = (Object[]) session.createQuery("select orgId"
                    + " from " + VPOrganizationUsageChange.class.getName()
                    + " where " + "trunkTwId" + " is null"
                    + " and " + "branchTwId" + " is null"
                    + " group by " + "orgId").list().toArray();

            // join orgIds into string
            int i=0;
            // Joins the ids with ", ": for example 3, 7 and 9 become "3, 7, 9". That text goes
            // straight into the IN clause of the next query.
            for (Object ouObj : ous)
            {
                buffer.append(ouObj);
                if (i+1 < ous.length) buffer.append(", ");
                i++;
            }

            String orgIds = buffer.toString();
            // With no organization-level changes, the second query is not run, so an empty IN list
            // is never sent.
            if (orgIds.length() > 0)
            {
                ous = (Object[]) session.createQuery("select id, domain"
                        + " from " + VPOrganization.class.getName()
                        + " where " + "id" + " in (" + orgIds + ")" ).list().toArray();

                for (Object o : ous)
                {
                    Object[] rs = (Object[])o;
                    int orgId = (int)rs[0];
                    String domain = (String) rs[1];
                    Log2.debug("[Accumulator] schedule update disk usage change of organization #" + orgId + " (" + domain + ")");
                    AtomicBoolean lock = organizationLock(domain);
                    if (lock == null)
                    {
                        Log2.warn("fail to acquire lock for organization #" + orgId + ")");
                    }
                    else
                    {
                        // The monitor is held because delayOrganizationUpdate checks and then sets
                        // the flag in two separate steps.
                        synchronized(lock)
                        {
                            delayOrganizationUpdate(orgId, lock);
                        }
                    }
                }
            }
        }
        catch (Throwable e) { Log2.logException(e); }

        // schedule trunk update task if he is not outdated
        try {
            // Trunks with recorded changes and no outdated mark get a delayed update. Trunks
            // already marked outdated are excluded here and get a full update in the next step.
            Object[] trunks = (Object[]) VPServerDesignPersistentManager.instance().getSession().createQuery("select "
                    + "orgId"
                    + ", " + "trunkTwId"
                    + " from " + VPOrganizationUsageChange.class.getName()
                    + " where " + "trunkTwId" + " is not null"
                    + " and " + "trunkTwId" + " not in ("
                    + "select " + "TwId"
                    + " from " + TWProject.class.getName()
                    + " where " + "diskUsageOutDatedSinceRevision" + " is not null"
                    + ")"
                    + " group by " + "orgId" + ", " + "trunkTwId"
                    ).list().toArray();
            for (Object trunkObj : trunks)
            {
                Object[] rs = (Object[])trunkObj;
                int orgId = (int)rs[0];
                String twId = (String) rs[1];
                Log2.debug("[Accumulator] schedule update disk usage change of trunk #" + twId + " in org (#" + orgId + ")");
                AtomicBoolean lock = trunkLock(twId);
                if (lock == null)
                {
                    Log2.warn("fail to acquire lock for trunk #" + twId + " in org (#" + orgId + ")");
                }
                else
                {
                    // Returns null when a delayed update for this trunk is already scheduled; the
                    // result is not used here.
                    delayTrunkUpdate(orgId, twId, lock);
                }
            }
        }
        catch (Throwable e) { Log2.logException(e); }

        // schedule trunk update task for outdated trunks
        try {
            // Every trunk with an outdated mark is selected, whether or not it has recorded
            // changes.
            Object[] trunks = (Object[]) VPServerDesignPersistentManager.instance().getSession().createQuery("select "
                    + "orgId"
                    + ", " + "TwId"
                    + " from " + TWProject.class.getName()
                    + " where " + "diskUsageOutDatedSinceRevision" + " is not null"
                    ).list().toArray();
            for (Object trunkObj : trunks)
            {
                Object[] rs = (Object[])trunkObj;
                int orgId = (int)rs[0];
                String twId = (String) rs[1];
                Log2.debug("[Accumulator] schedule update disk usage of trunk #" + twId + " in org (#" + orgId + ")");
                AtomicBoolean lock = trunkLock(twId);
                if (lock == null)
                {
                    Log2.warn("fail to acquire lock for trunk #" + twId + " in org (#" + orgId + ")");
                }
                else
                {
                    // Sets the flag and queues the full update regardless of the flag's current
                    // value.
                    scheduleTrunkUpdate(orgId, twId, lock);
                }
            }
        }
        catch (Throwable e) { Log2.logException(e); }


        // schedule branch update task if he is not outdated
        try {
            // Same split as for trunks: branches with recorded changes and no outdated mark get a
            // delayed update, and outdated branches are handled in the next step.
            Object[] branches = (Object[]) VPServerDesignPersistentManager.instance().getSession().createQuery("select "
                    + "orgId"
                    + ", " + "branchTwId"
                    + " from " + VPOrganizationUsageChange.class.getName()
                    + " where " + "branchTwId" + " is not null"
                    + " and " + "branchTwId" + " not in ("
                    + "select " + "TwId"
                    + " from " + TWBranch.class.getName()
                    + " where " + "diskUsageOutDatedSinceRevision" + " is not null"
                    + ")"
                    + " group by " + "orgId" + ", " + "branchTwId"
                    ).list().toArray();
            for (Object branchObj : branches)
            {
                Object[] rs = (Object[])branchObj;
                int orgId = (int)rs[0];
                String twId = (String) rs[1];
                Log2.debug("[Accumulator] schedule update disk usage change of branch #" + twId + " in org (#" + orgId + ")");
                AtomicBoolean lock = branchLock(twId);
                if (lock == null)
                {
                    Log2.warn("fail to acquire lock for branch #" + twId + " in org (#" + orgId + ")");
                }
                else
                {
                    delayBranchUpdate(orgId, twId, lock);
                }
            }
        }
        catch (Throwable e) { Log2.logException(e); }

        // schedule branch update task for outdated branches
        try {
            Object[] branches = (Object[]) VPServerDesignPersistentManager.instance().getSession().createQuery("select "
                    + "orgId"
                    + ", " + "TwId"
                    + " from " + TWBranch.class.getName()
                    + " where " + "diskUsageOutDatedSinceRevision" + " is not null"
                    ).list().toArray();
            for (Object branchObj : branches)
            {
                Object[] rs = (Object[])branchObj;
                int orgId = (int)rs[0];
                String twId = (String) rs[1];
                Log2.debug("[Accumulator] schedule update disk usage of branch #" + twId + " in org (#" + orgId + ")");
                AtomicBoolean lock = branchLock(twId);
                if (lock == null)
                {
                    Log2.warn("fail to acquire lock for branch #" + twId + " in org (#" + orgId + ")");
                }
                else
                {
                    // Sets the branch flag and queues the full update regardless of the flag's
                    // current value.
                    scheduleBranchUpdate(orgId, twId, lock);
                }
            }
        }
        catch (Throwable e) { Log2.logException(e); }
    }



    private AtomicBoolean trunkLock(String twId)
    {
        // Looked up and created under the map's monitor, so two threads that miss together end up
        // with the same AtomicBoolean. The result is never null.
        synchronized (trunkLocks)
        {
            return trunkLocks.computeIfAbsent(twId, key -> new AtomicBoolean());
        }
    }

    /**
     * Resolves the trunk from its project id and records the change against the trunk's TwId under
     * the given usage type. Returns the delayed-update future, or null when no trunk matches, the
     * change is zero, an update is already pending, or recording fails.
     */
    public ScheduledFuture<?> accumulateTrunkDiskUsageByProjectId(int orgId, int projectId, long change, char projectType, boolean isCalledByPubExcel)
    {
        // resolve the trunk's TwId from its project id
        String twId = null;
        try
        {
            TWProjectCriteria criteria = new TWProjectCriteria();
            criteria.projectId.eq(projectId);
            criteria.setProjection(Projections.property("TwId"));
            // Any exception during the lookup is logged and leaves twId null, so it is reported
            // below in the same way as a missing trunk.
            twId = (String) criteria.uniqueResult();
        }
        catch (Exception e)
        {
            Log2.logException(e);
        }

        if (twId == null)
        {
            // no trunk found
            Log2.logException(new RuntimeException("accumulateTrunkDiskUsage on null trunk from tasifier"));
            return null;
        }

        return doAccumulateTrunkDiskUsage(orgId, twId, change, projectType, isCalledByPubExcel);
    }


    /**
     * Looks up the trunk by TwId only to confirm that it exists; the lookup returns that same
     * TwId. Changes made through this method are always recorded as type 'x'.
     */
    public ScheduledFuture<?> accumulateTrunkDiskUsageByTwId(int orgId, String trunkTwId, long change, boolean isCalledByPubExcel)
    {
        String twId = null;
        try
        {
            TWProjectCriteria criteria = new TWProjectCriteria();
            criteria.TwId.eq(trunkTwId);
            criteria.setProjection(Projections.property("TwId"));
            twId = (String) criteria.uniqueResult();
        }
        catch (Exception e)
        {
            Log2.logException(e);
        }

        if (twId == null)
        {
            // no trunk found
            Log2.logException(new RuntimeException("accumulateTrunkDiskUsage on null trunk from uexceler"));
            return null;
        }


        return doAccumulateTrunkDiskUsage(orgId, twId, change, 'x', isCalledByPubExcel);
    }


    /**
     * Uses the trunk's own organization id and TwId, with no database lookup.
     */
    public ScheduledFuture<?> accumulateProjectDiskUsage(TWProject project, long change, char projectType, boolean isCalledByPubExcel)
    {
        if (project == null)
        {
            Log2.logException(new RuntimeException("accumulateTrunkDiskUsage on null trunk"));
            return null;
        }
        return doAccumulateTrunkDiskUsage(project.getOrgId(), project.getTwId(), change, projectType, isCalledByPubExcel);
    }


    private ScheduledFuture<?> doAccumulateTrunkDiskUsage(int orgId, String projectTwId, long change, char projectType, boolean isCalledByPubExcel)
    {
        Log2.debug("[Accumulator] accumulateTrunkDiskUsage: change=" + change + ", type=" + projectType);

        // A zero change records and schedules nothing. The check comes after the debug log, so
        // zero calls still appear in the log.
        if (change == 0) return null;

        PersistentTransaction transaction = null;

        try {
            // As in the schedule methods, true means the caller's transaction carries the insert,
            // and this method neither commits nor rolls back.
            if (!isCalledByPubExcel) transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();

            // record the trunk usage change
            insertUsageChange(projectTwId, null, projectType, change);

            // The delayed update is requested only after a successful commit. The return value is
            // its future, or null when an update for this trunk was already pending.
            if (transaction != null) transaction.commit();

            // schedule trunk update task if no one was scheduled
            return delayTrunkUpdate(orgId, projectTwId, trunkLock(projectTwId));

        } catch (Throwable e) {
            Log2.logException(e);
            if (transaction != null) try { transaction.rollback(); } catch (PersistentException e2) { Log2.logException(e2); }
            return null;
        }
    }


    /**
     * Same creation under the map's monitor as trunkLock, keyed by branch TwId.
     */
    private AtomicBoolean branchLock(String twId)
    {
        synchronized (branchLocks)
        {
            return branchLocks.computeIfAbsent(twId, key -> new AtomicBoolean());
        }
    }

    /**
     * Records a branch change and requests a delayed branch update. A type 't' change is logged
     * with a stack trace but is still recorded.
     */
    public ScheduledFuture<?> accumulateBranchDiskUsage(TWBranch branch, long change, char projectType, boolean isCalledByPubExcel)
    {
        if (projectType == 't')
            Log2.logException(new RuntimeException("why accumulate branch disk usage (" + change + ") for tasifier???"));

        Log2.debug("[Accumulator] accumulateBranchDiskUsage: change=" + change + ", type=" + projectType);

        // A zero change returns before the null check, so a zero change on a null branch passes
        // without any log.
        if (change == 0) return null;

        if (branch == null)
        {
            Log2.logException(new RuntimeException("accumulateBranchDiskUsage on null branch"));
            return null;
        }

        PersistentTransaction transaction = null;

        try {
            if (!isCalledByPubExcel) transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();

            // record the branch usage change
            insertUsageChange(null, branch.getTwId(), projectType, change);

            if (transaction != null) transaction.commit();

            // schedule branch update task if no one was scheduled
            AtomicBoolean lock = branchLock(branch.getTwId());
            // Uses the branch's own organization id and TwId, and returns null when a branch
            // update is already pending.
            return delayBranchUpdate(branch.getOrgId(), branch.getTwId(), lock);

        } catch (Throwable e) {
            Log2.logException(e);
            if (transaction != null) try { transaction.rollback(); } catch (PersistentException e2) { Log2.logException(e2); }
            return null;
        }
    }


    /**
     * Callers pass the trunk TwId, the branch TwId, or neither for organization-level changes.
     * schedulePendingUpdates tells these three kinds apart by which of the two columns are null.
     */
    private void insertUsageChange(String projectTwId, String branchTwId, char projectType, long change) throws PersistentException
    {
        VPOrganizationUsageChange record = VPOrganizationUsageChangeDAO.createVPOrganizationUsageChange();
        record.setTrunkTwId(projectTwId);
        record.setBranchTwId(branchTwId);
        record.setUsageType(projectType);
        record.setDiskUsage(change);
        VPOrganizationUsageChangeDAO.save(record);
    }



    // update trunk disk usages.
    // return accumulated change
    static long applyProjectDiskUsageChanges(TWProject project, long projectChange, long selritiaChange, long fileChange, long tasifierChange, long uexcelerChange, long formsChange) throws PersistentException
    {
        // Each nonzero change is clamped so its field never drops below zero, and the clamped
        // amount, not the requested one, is added to the return value. For example, usage 100 with
        // a change of -150 ends at 0 and contributes -100.
        long accumulatedProjectChange = 0;
        if (projectChange != 0)
        {
            // make sure disk usage will not become negative value
            if (project.getProjectDiskUsage() + projectChange < 0) projectChange = -project.getProjectDiskUsage();
            project.setProjectDiskUsage(project.getProjectDiskUsage() + projectChange);
            accumulatedProjectChange += projectChange;
        }
        if (selritiaChange != 0)
        {
            if (project.getSelritiaDiskUsage() + selritiaChange < 0) selritiaChange = -project.getSelritiaDiskUsage();
            project.setSelritiaDiskUsage(project.getSelritiaDiskUsage() + selritiaChange);
            accumulatedProjectChange += selritiaChange;
        }
        if (fileChange != 0)
        {
            if (project.getFileDiskUsage() + fileChange < 0) fileChange = -project.getFileDiskUsage();
            project.setFileDiskUsage(project.getFileDiskUsage() + fileChange);
            accumulatedProjectChange += fileChange;
        }
        if (tasifierChange != 0)
        {
            if (project.getTasifierDiskUsage() + tasifierChange < 0) tasifierChange = -project.getTasifierDiskUsage();
            project.setTasifierDiskUsage(project.getTasifierDiskUsage() + tasifierChange);
            accumulatedProjectChange += tasifierChange;
        }
        if (uexcelerChange != 0)
        {
            if (project.getUeXcelerDiskUsage() + uexcelerChange < 0) uexcelerChange = -project.getUeXcelerDiskUsage();
            project.setUeXcelerDiskUsage(project.getUeXcelerDiskUsage() + uexcelerChange);
            accumulatedProjectChange += uexcelerChange;
        }
        if (formsChange != 0)
        {
            if (project.getFormsDiskUsage() + formsChange < 0) formsChange = -project.getFormsDiskUsage();
            project.setFormsDiskUsage(project.getFormsDiskUsage() + formsChange);
            accumulatedProjectChange += formsChange;
        }

        // Saved even when every change is zero; the caller's session or transaction decides when
        // the save reaches the database.
        TWProjectDAO.save(project);
        return accumulatedProjectChange;
    }



    // update branch disk usages. only 3 fields are applied
    // return accumulated change
    static long applyBranchDiskUsageChanges(TWBranch branch, long projectChange, long selritiaChange, long fileChange) throws PersistentException
    {
        // Same clamping as the trunk version. For example, a +50 project change, a -30 selritia
        // change on a field holding 10, and a zero file change return 50 + (-10) = 40.
        long accumulatedBranchChange = 0;
        if (projectChange != 0)
        {
            // make sure disk usage will not become negative value
            if (branch.getProjectDiskUsage() + projectChange < 0) projectChange = -branch.getProjectDiskUsage();
            branch.setProjectDiskUsage(branch.getProjectDiskUsage() + projectChange);
            accumulatedBranchChange += projectChange;
        }
        if (selritiaChange != 0)
        {
            if (branch.getSelritiaDiskUsage() + selritiaChange < 0) selritiaChange = -branch.getSelritiaDiskUsage();
            branch.setSelritiaDiskUsage(branch.getSelritiaDiskUsage() + selritiaChange);
            accumulatedBranchChange += selritiaChange;
        }
        if (fileChange != 0)
        {
            if (branch.getFileDiskUsage() + fileChange < 0) fileChange = -branch.getFileDiskUsage();
            branch.setFileDiskUsage(branch.getFileDiskUsage() + fileChange);
            accumulatedBranchChange += fileChange;
        }

        TWBranchDAO.save(branch);
        return accumulatedBranchChange;
    }



    /**
     * The returned object is both the domain's pending flag and the monitor held by
     * updateOrganizationUsage, recalculateAllDiskUsage and the organization scheduling paths.
     */
    private AtomicBoolean organizationLock(String domain)
    {
        synchronized (organizationLocks)
        {
            return organizationLocks.computeIfAbsent(domain, key -> new AtomicBoolean());
        }
    }



    private VPOrganization reloadOrganization(VPOrganization organization)
    {
        try
        {
            // Loads the organization by id, then refresh with PESSIMISTIC_WRITE re-reads the row
            // and requests a database write lock that lasts for the transaction. A
            // PersistentException is logged at debug level, and whichever instance was held at
            // that moment is returned, so callers continue either way.
            organization = VPOrganizationDAO.loadVPOrganizationByORMID(organization.getId());
            VPServerDesignPersistentManager.instance().getSession().refresh(organization, LockMode.PESSIMISTIC_WRITE);
        } catch (PersistentException e) { Log2.debug(e); }
        return organization;
    }



    private TWProject reloadProject(TWProject project)
    {
        try
        {
            // Same load, locked refresh and fallback as reloadOrganization, applied to a trunk.
            project = TWProjectDAO.loadTWProjectByORMID(project.getId());
            VPServerDesignPersistentManager.instance().getSession().refresh(project, LockMode.PESSIMISTIC_WRITE);
        } catch (PersistentException e) { Log2.debug(e); }
        return project;
    }

    private TWBranch reloadBranch(TWBranch branch)
    {
        try
        {
            // Same load, locked refresh and fallback as reloadOrganization, applied to a branch.
            branch = TWBranchDAO.loadTWBranchByORMID(branch.getId());
            VPServerDesignPersistentManager.instance().getSession().refresh(branch, LockMode.PESSIMISTIC_WRITE);
        } catch (PersistentException e) { Log2.debug(e); }
        return branch;
    }


    public ScheduledFuture<?> accumulateOrganizationDiskUsage(long change, boolean isCalledByPubExcel)
    {
        // Organization changes recorded through this shortcut use type 'u'.
        return accumulateOrganizationDiskUsageByType(change, 'u', isCalledByPubExcel);
    }

    // records an organization usage change and schedules an organization update
    public ScheduledFuture<?> accumulateOrganizationDiskUsageByType(long change, char orgDiskUsageType, boolean isCalledByPubExcel)
    {
        Log2.debug("[Accumulator] accumulateProjectDiskUsage: change=" + change);

        // A zero change records and schedules nothing and returns null.
        if (change == 0) return null;

        PersistentTransaction transaction = null;
        try {
            if (!isCalledByPubExcel) transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();

            // record the organization usage change
            insertUsageChange(null, null, orgDiskUsageType, change);

            if (transaction != null) transaction.commit();

            // The change is attributed to the current organization, and the flag and monitor come
            // from its domain.
            VPOrganization organization = InstanceConfig.getCurrentOrganization();
            AtomicBoolean lock = organizationLock(organization.getDomain());
            // The future is returned from inside the synchronized block, or null when an
            // organization update is already pending.
            synchronized(lock)
            {
                // schedule a task to update the organization usage
                return delayOrganizationUpdate(organization.getId(), lock);
            }
        } catch (Throwable e) {
            Log2.logException(e);
            if (transaction != null) try { transaction.rollback(); } catch (PersistentException e2) { Log2.logException(e2); }
            return null;
        }
    }


    // return true if usage was accumulated
    boolean updateOrganizationUsage(long diskUsage, long onlineStorageUsage, boolean updateNumberToClear, boolean isCalledByPubExcel)
    {
        // Returns true without writing when both deltas are zero. Otherwise it adds the two
        // kilobyte deltas to the current organization's totals while holding the organization's
        // monitor. It returns true on success and false after a logged failure.
        if (diskUsage == 0 && onlineStorageUsage == 0) return true;

        VPOrganization organization = InstanceConfig.getCurrentOrganization();

        synchronized(organizationLock(organization.getDomain()))
        {
            PersistentTransaction transaction = null;
            try
            {
                if (!isCalledByPubExcel) transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
                // reload organization from database to bypass Hibernate cache
                organization = reloadOrganization(organization);

                // Each total is clamped at zero; for example, 300 KB plus a -500 delta stores 0.
                organization.setCurrentDiskUsage(Math.max(organization.getCurrentDiskUsage() + diskUsage,0));
                organization.setCurrentOnlineStorageUsage(Math.max(organization.getCurrentOnlineStorageUsage() + onlineStorageUsage,0));

                // The expiry extension applies only when the caller asks for it, the disk usage
                // tier is 1, and this is not the cloud primary organization.
                if (updateNumberToClear && OrganizationManager.getDiskUsageTier() == 1 && !InstanceConfig.isCloudPrimaryOrg())
                {
                    Calendar calendar = Calendar.getInstance();
                    // An organization whose expiry has already passed only gets a debug stack
                    // trace, and its expiry date is left unchanged.
                    if (organization.getExpiryDate().getTime() < calendar.getTimeInMillis())
                    {
                        // organization was suspended
                        Log2.debug(new RuntimeException("Organization (" + organization.getDomain() + ") is suspended. Why accumulate disk usage?"));
                    }
                    else if (organization.getConfirmationToken() == null)
                    {
                        // extend the expiry date to at least 90 days from now
                        calendar.add(Calendar.DAY_OF_MONTH, 90);
                        // The expiry only ever moves later. One expiring in 30 days is moved to
                        // now + 90 days, and one expiring in 120 days stays as it is.
                        if (calendar.getTimeInMillis() > organization.getExpiryDate().getTime())
                        {
                            organization.setExpiryDate(new Timestamp(calendar.getTimeInMillis()));
                        }
                    }
                }

                VPOrganizationDAO.save(organization);

                if (transaction != null) transaction.commit();

                Log2.debug("[Accumulator] Organization #" + organization.getId() + " (" + organization.getName() + ") used " + organization.getCurrentDiskUsage() + "KB");

                return true;

            } catch (Throwable e) {
                Log2.logException(e);
                if (transaction != null) try { transaction.rollback(); } catch (PersistentException e2) { Log2.logException(e2); }
                // A rollback happens only when this method opened the transaction; either way the
                // caller gets false.
                return false;
            }
        }
    }


    // lists the matching revision files in the month folder of the revision's check-in time
    private File[] listRevisionFiles(String projectTwId, File brokenFile, TWProjectRevision lastRevisionOfBadProject, int revisionLimit, boolean isBranch)
    {
        // The yyyyMM form of the revision's check-in time names a subfolder of the given folder,
        // and the filter selects matching files inside it. listFiles returns null when that
        // subfolder does not exist, and the null is passed back to the caller.
        String datetime = new SimpleDateFormat("yyyyMM").format(new Date(lastRevisionOfBadProject.getCheckInTime().getTime()));
        return new File(brokenFile, datetime).listFiles(new RevisionFileFilter(this, projectTwId, lastRevisionOfBadProject.getVppRevision(), revisionLimit, isBranch));
    }

    public static boolean isTransactionInProgress() throws PersistentException
    {
        // With no session, or no Hibernate session behind it, the answer is false. Otherwise
        // Hibernate's own isTransactionInProgress decides.
        PersistentSession session = VPServerDesignPersistentManager.instance().getSession(false);
        if (session != null)
        {
            SessionImpl hibernateSession = (SessionImpl) session.getHibernateSession();
            if (hibernateSession != null)
                return hibernateSession.isTransactionInProgress();
        }

        return false;
    }

    /**
     * The sum of the sizes that a "select size(...)" query answers, one row for each record it
     * selects (none when there is no record).
     */
    private static long sizeSum(Query query) {
        // For example, rows of 2, 0 and 1 sum to 3, which callers then multiply by their per-item
        // size.
        long sum = 0;
        for (Object size : query.list()) {
            sum += ((Number) size).longValue();
        }
        return sum;
    }
}
