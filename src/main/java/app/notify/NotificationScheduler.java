package app.notify;

import com.vp.vpserver.server.model.TWPublishDiagram;
import com.vp.vpserver.server.model.TWPublisherUpdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.options.NotifyOptions;
import app.project.ObjectMap;
import app.project.TextEscaper;
import app.push.PushNotifier;
import core.log.Log2;

/**
 * Process-wide singleton that tracks each user's pending notify tasks so they can be cancelled or
 * purged. All map access happens under this object's lock.
 */
public class NotificationScheduler {
    
    private static NotificationScheduler instance = null;
    
    /**
     * Maps a userInfoId to that user's scheduled futures. An entry is removed when it is cancelled
     * or becomes empty.
     */
    private Map<Integer, List<ScheduledFuture<?>>> futuresByUser = new ObjectMap<Integer, List<ScheduledFuture<?>>>();
    /**
     * Only futures scheduled with a listener are entered here.
     */
    private Map<ScheduledFuture<?>, NotifyListener> listenersByFuture = new HashMap<ScheduledFuture<?>, NotifyListener>();
    
    private NotificationScheduler() {
        // prevent outside init
    }
    
    public static synchronized NotificationScheduler getInstance() {
        if (instance == null) {
            instance = new NotificationScheduler();
        }
        return instance;
    }

    public synchronized void cancelUser(int userInfoId) {
        List<ScheduledFuture<?>> futures = futuresByUser.get(userInfoId);
        if (futures != null) {
            for (ScheduledFuture<?> future : futures) {    // cancel scheduled notifications
                // false lets a task that is already running finish. Its listener then gets onDone
                // from that task instead of from here; only a task taken out of the queue before it
                // ran is told here (cancel alone also succeeds on a running task).
                boolean queued = BackgroundServices.getInstance().getExecutor().remove((Runnable) future);
                future.cancel(false);
                NotifyListener listener = listenersByFuture.remove(future);
                if (queued && listener != null) {
                    listener.onDone(userInfoId, false);
                }
            }
            BackgroundServices.getInstance().getExecutor().purge();     // remove cancelled tasks from executor queue
            futuresByUser.remove(userInfoId);
        }
    }

    public void scheduleNotify(String key, TWPublisherUpdate update) {
        scheduleNotify(key, update, null, false, null);
    }
    
    public synchronized void scheduleNotify(String key, final TWPublisherUpdate update, final NotifyOptions options, final boolean multi, NotifyListener listener) {
        final String k = key;
        
        // If the update is marked read during this delay, NotifyTask sends nothing. The delay is 3
        // minutes, or 30 seconds with debug logging.
        TimeUnit timeUnit = TimeUnit.MINUTES;
        int timeDelay = 3;   // default notification delay    
        if (Log2.isDebugEnabled()){
            timeDelay = 30; // shorter delay in debug mode
            timeUnit = TimeUnit.SECONDS; 
        }
        
        final NotifyTask task = new NotifyTask(this, update, k, options, multi, listener);
        
        ScheduledFuture<?> future = BackgroundServices.getInstance().getExecutor().schedule(task, timeDelay, timeUnit);
        if (listener != null) {
            listenersByFuture.put(future, listener);
        }

        // The future is filed under the recipient's userInfoId, which is the id cancelUser and
        // purgeDone look up.
        final int userInfoId = update.getUser().getInfo().getUserInfoId();
        List<ScheduledFuture<?>> userFutures = futuresByUser.get(userInfoId);
        if (userFutures == null) {
            userFutures = new ArrayList<ScheduledFuture<?>>();
            futuresByUser.put(userInfoId, userFutures);
        }
        userFutures.add(future);
    }

    /**
     * Send push notification.
     * <p>Caller are responsible for detecting if we should send push.
     */
    final void sendPush(TWPublisherUpdate update, String type, TWPublishDiagram publish, String twId) {
        // Title and content are escaped before sending. A null content is passed as null.
        PushNotifier.send(
                update.getUser().getAndroidDeviceToken(), 
                type, 
                update.getActionType(), 
                update.getId(), 
                update.getUpdateBy().getInfo().getName(), 
                TextEscaper.escape(update.getTopicContent().getReplyToTopic().getTitle()), 
                update.getTopicContent().getContent() == null ? null : TextEscaper.escape(update.getTopicContent().getContent()), 
                publish.getDiagramId(), 
                twId, 
                Integer.valueOf(update.getTopicContent().getReplyToTopic().getTopicId()), 
                update.getTopicContent().getReplyToTopic().getModelId(), 
                update.getTopicContent().getReplyToTopic().getCompositeId());
    }

    /**
     * Purge all completed schedules for user and do scheduling clean up for user if there is no more job.
     */
    final synchronized void purgeDone(int userInfoId) {
        List<ScheduledFuture<?>> futures = futuresByUser.get(userInfoId);
        if (futures != null) {
            // Loops over a copy because matching futures are removed from the list.
            for (ScheduledFuture<?> future : futures.toArray(new ScheduledFuture<?>[futures.size()])) {
                if (future.isCancelled() || future.isDone()) {
                    listenersByFuture.remove(future);
                    futures.remove(future);
                }
            }
            if (futures.isEmpty()) {
                futuresByUser.remove(userInfoId);
            }
        }
    }
}
