/*
 * Runs one delayed notification for a publisher update on a background executor thread. The task
 * reloads the update in its own persistence session. Only if the update is still unread, its
 * diagram exists, and its project or branch can be found does it build a mail through
 * MailComposer, and for some types it also sends a push; the update's type chooses the message. It
 * then tells the listener whether the update was unread and schedules a PurgeTask three seconds
 * later, so the scheduler drops finished futures for that user. Failures are logged and reported
 * to the listener once the user is known.
 */
package app.notify;

import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWBranchDAO;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.TWPublishDiagram;
import com.vp.vpserver.server.model.TWPublishDiagramCriteria;
import com.vp.vpserver.server.model.TWPublisherTopicContent;
import com.vp.vpserver.server.model.TWPublisherUpdate;
import com.vp.vpserver.server.model.TWPublisherUpdateDAO;
import com.vp.vpserver.server.model.TWPublisherViewer;
import com.vp.vpserver.server.model.TWPublisherViewerCriteria;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUserInfo;

import java.util.concurrent.TimeUnit;

import org.orm.PersistentSession;

import app.options.NotifyOptions;
import app.project.InstanceConfig;
import app.project.MailQueue;
import app.project.MailSender;
import app.push.PushNotifier;
import core.log.Log2;

class NotifyTask implements Runnable {

    /**
     * All fields are set once in the constructor. update is the snapshot taken at scheduling time,
     * while run reloads a fresh copy by its id to see the current read state and type.
     */
    final TWPublisherUpdate update;
    final String key;
    final NotifyOptions options;
    final boolean multi;
    final NotifyListener listener;
    /**
     * Used for sendPush and, through PurgeTask, for purgeDone on the scheduler that created this
     * task.
     */
    final NotificationScheduler scheduler; 

    NotifyTask(NotificationScheduler scheduler, TWPublisherUpdate update, String key, NotifyOptions options, boolean multi, NotifyListener listener) {
        this.scheduler = scheduler; 
        this.update = update;
        this.key = key;
        this.options = options;
        this.multi = multi;
        this.listener = listener;
    }

    @Override
    public void run() {
        // userInfoId stays -1 until the reloaded update yields its user, so a failure before that
        // point is logged but not reported to the listener.
        int userInfoId = -1;
        try {
            // set current org id for this background thread
            InstanceConfig.setCurrentOrganizationId(update.getOrgId());
            // The session is closed in the finally block whether the notification completes or
            // throws.
            PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
            try {
                // The update is loaded again by id because it may have been read or changed during
                // the scheduling delay. The reloaded read flag decides whether anything is sent,
                // and the reloaded type chooses the message.
                TWPublisherUpdate refresh = TWPublisherUpdateDAO.loadTWPublisherUpdateByORMID(update.getId());
                VPUserInfo info = refresh.getUser().getInfo();
                userInfoId = info.getUserInfoId();
                boolean isRead = refresh.getIsRead(); 
                if (!isRead) {  // don't send notification if already read
                    TWPublishDiagramCriteria criteria = new TWPublishDiagramCriteria();
                    criteria.Id.eq(refresh.getDiagramId());
                    // When this lookup returns null, nothing is sent, but the listener still
                    // receives onDone with true and the purge is still scheduled.
                    TWPublishDiagram diagram = criteria.uniqueTWPublishDiagram();
                    if (diagram != null) { 
                        // The stored project id is tried first as a project; only when no project
                        // loads is it tried as a branch id.
                        TWProject parentTwPrj = TWProjectDAO.loadTWProjectByORMID(update.getProjectId());
                        TWBranch parentTwBranch = null;
                        if (parentTwPrj == null) {
                            parentTwBranch = TWBranchDAO.loadTWBranchByORMID(update.getProjectId());
                        }
                        Log2.error("schedule notify by email: project = " + (parentTwPrj != null) + ", branch = " + (parentTwBranch != null) + ", type =" + refresh.getType());
                        // twId comes from whichever of project or branch was found, and is null
                        // when neither was.
                        String twId = parentTwPrj != null ? parentTwPrj.getTwId()
                                    : parentTwBranch != null ? parentTwBranch.getTwId() : null;
                        
                        if (parentTwPrj != null || parentTwBranch != null) {
                            // Type 5 sends a new-post mail and a new_post push for an opening
                            // post, or a reply mail and a new_reply push when the topic content is
                            // a reply.
                            if (refresh.getType() == 5) {
                                if (!refresh.getTopicContent().getIsReply()) {
                                    MailQueue.enqueue(MailComposer.buildNewPostMail(key, update.getUpdateBy(), update.getUser(), parentTwPrj, parentTwBranch, diagram, update));
                                    scheduler.sendPush(update, "new_post", diagram, twId);
                                }
                                else {
                                    MailQueue.enqueue(MailComposer.buildReplyNotifyMail(key, update.getUpdateBy(), update.getUser(), parentTwPrj, parentTwBranch, diagram, update));
                                    scheduler.sendPush(update, "new_reply", diagram, twId);
                                }
                            }
                            else if (refresh.getType() == 1) {
                                // For type 1, this becomes true only when the recipient wrote the
                                // topic and the reply just before this one was also by the
                                // recipient. Example: replies A by the recipient then B (this one)
                                // give true; C by someone else then B give false; B first gives
                                // false.
                                boolean repliedPosterPost = false;
                                if (refresh.getTopicContent().getReplyToTopic().getAuthor().getId() == update.getUser().getId()) {
                                    // check if reply is replied to post, by comparing if previous reply is by the poster
                                    TWPublisherTopicContent refreshContent = refresh.getTopicContent();
                                    TWPublisherTopicContent previousContent = null;
                                    // The loop stops at the reply whose id matches the refreshed
                                    // content, so previousContent ends as the reply before it in
                                    // toArray order, or null when it comes first.
                                    TWPublisherTopicContent[] contents = refresh.getTopicContent().getReplyToTopic().replies.toArray();
                                    for (TWPublisherTopicContent c : contents) {
                                        if (c.getId() == refreshContent.getId()) {
                                            break;
                                        }
                                        previousContent = c;
                                    }
                                    if (previousContent != null && previousContent.getAuthor().getId() == update.getUser().getId()) {
                                        repliedPosterPost = true;
                                    }
                                }
                                if (repliedPosterPost) {
                                    MailQueue.enqueue(MailComposer.buildPostRepliedMail(key, update.getUpdateBy(), update.getUser(), parentTwPrj, parentTwBranch, diagram, update, options));
                                    scheduler.sendPush(update, "new_reply", diagram, twId);
                                }
                                else {
                                    MailQueue.enqueue(MailComposer.buildReplyRepliedMail(key, update.getUpdateBy(), update.getUser(), parentTwPrj, parentTwBranch, diagram, update, options));
                                    scheduler.sendPush(update, "new_reply", diagram, twId);
                                }
                            }
                            else if (refresh.getType() == 2) {
                                // Type 2 is handled the same way as an opening post of type 5.
                                MailQueue.enqueue(MailComposer.buildNewPostMail(key, update.getUpdateBy(), update.getUser(), parentTwPrj, parentTwBranch, diagram, update));
                                scheduler.sendPush(update, "new_post", diagram, twId);
                            }
                            else if (refresh.getType() == 3) {
                                // Type 3 sends only a committed-diagram mail, with no push.
                                MailQueue.enqueue(MailComposer.buildDiagramCommittedMail(key, update.getUpdateBy(), update.getUser(), parentTwPrj, parentTwBranch, diagram));
                            }
                            else if (refresh.getType() == 6) {
                                // For type 6 with multi set, the mail goes directly through
                                // MailSender instead of the queue. It carries the invite code of
                                // the recipient's viewer row that has neither branch nor project,
                                // and no push is sent. options must be non-null in both type 6
                                // paths, since multipleDiagrams is read there.
                                if (multi) {
                                    TWPublisherViewerCriteria vCriteria = new TWPublisherViewerCriteria();
                                    vCriteria.userId.eq(update.getUser().getId());
                                    vCriteria.branchId.isNull();
                                    vCriteria.projectId.isNull();
                                    TWPublisherViewer viewer = vCriteria.uniqueTWPublisherViewer();
                                    MailSender.send(
                                            MailComposer.buildShareDiagramMail(
                                                    key, 
                                                    update.getUpdateBy(), 
                                                    update.getUser(), 
                                                    parentTwPrj, 
                                                    parentTwBranch, 
                                                    diagram, 
                                                    refresh.getRevision(), 
                                                    refresh.getSummary(), 
                                                    viewer.getInviteCode(), 
                                                    options.multipleDiagrams.booleanValue()));
                                }
                                else {
                                    // Without multi, a plain share mail is queued and a new_share
                                    // push is sent. Its text is the sharer's name followed by "has
                                    // shared a diagram with you", or "has shared some diagrams
                                    // with you" when multipleDiagrams is true.
                                    MailQueue.enqueue(
                                            MailComposer.buildShareDiagramMailPlain(
                                                    key, 
                                                    update.getUpdateBy(), 
                                                    update.getUser(), 
                                                    parentTwPrj, 
                                                    parentTwBranch, 
                                                    diagram, 
                                                    refresh.getRevision(), 
                                                    options.multipleDiagrams.booleanValue()));
                                    PushNotifier.send(
                                            update.getUser().getAndroidDeviceToken(), 
                                            "new_share", 
                                            update.getActionType(), 
                                            update.getId(), 
                                            null, 
                                            update.getUpdateBy().getInfo().getName() + " has shared " + (options.multipleDiagrams.booleanValue() ? "some diagrams" : "a diagram") + " with you", 
                                            update.getSummary(), 
                                            diagram.getDiagramId(), 
                                            twId, 
                                            null, 
                                            null, 
                                            null);
                                }
                            }
                        }
                    }
                }
                // onDone runs after any sends, with updated true only when the update was unread
                // at run time. An exception before this point skips onDone, and the listener gets
                // onError instead.
                if (listener != null) {
                    listener.onDone(info.getUserInfoId(), !isRead); //fire event
                }
                
                // handle purging
                final int purgeUserInfoId = info.getUserInfoId();
                // The purge is delayed because this task's own future is not done while run is
                // still executing. Three seconds later purgeDone can find the future done and
                // remove it, along with its listener entry.
                BackgroundServices.getInstance().getExecutor().schedule(new PurgeTask(this, purgeUserInfoId), 3L, TimeUnit.SECONDS);
            }
            finally {
                session.close();
            }
        }
        catch (Exception e) {
            // On failure no purge is scheduled, so this task's future stays in the scheduler until
            // a later purge or cancel for the same user.
            if (listener != null && userInfoId != -1) {
                listener.onError(userInfoId, e.getMessage());
            }
            Log2.error(e); 
        }
    }
}
