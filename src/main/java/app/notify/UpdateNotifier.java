/*
 * Records that one user shared a diagram with another and can schedule the notification about it.
 * recordShare reuses or creates the invitee's share update for the project and diagram, refreshes
 * it as unread, saves it, and signals the invitee. It returns an event code with bit 2048 set only
 * when a new update row was created.
 */
package app.notify;

import com.vp.vpserver.server.model.TWPublisherUpdate;
import com.vp.vpserver.server.model.TWPublisherUpdateCriteria;
import com.vp.vpserver.server.model.TWPublisherUpdateDAO;
import com.vp.vpserver.server.model.VPUser;

import java.sql.Timestamp;

import org.orm.PersistentException;

import app.options.NotifyOptions;

public class UpdateNotifier {

    public static long recordShare(String fhost, VPUser sharer, VPUser invitee, int projectId, String projectTwId, int diagramId, int revision, String summary, boolean share, NotifyListener listener, final boolean multipleDiagrams) throws PersistentException {
        long eventCode = 0;
        
        // check if a previous update exists
        TWPublisherUpdateCriteria criteria = new TWPublisherUpdateCriteria();
        criteria.userId.eq(invitee.getId());
        criteria.projectId.eq(projectId);
        criteria.twProjectId.eq(projectTwId);
        criteria.diagramId.eq(diagramId);
        // Types 6 and 7 both count as an existing share, so a repeat share reuses the first match
        // instead of adding a row; a new row is always type 6.
        criteria.type.in(new int[] { 6, 7 });
        TWPublisherUpdate existingUpdate[] = criteria.listTWPublisherUpdate();

        final TWPublisherUpdate update;
        if (existingUpdate.length == 0) {
            eventCode |= 2048L;

            update = TWPublisherUpdateDAO.createTWPublisherUpdate();
            update.setUser(invitee);
            update.setType(6);
            update.setDiagramId(diagramId);
            update.setProjectId(projectId);
            update.setTwProjectId(projectTwId);
        }
        else {
            update = existingUpdate[0];
        }
        update.setRevision(revision);
        update.setUpdateBy(sharer);
        update.setUpdateDate(new Timestamp(System.currentTimeMillis()));
        update.setSummary(summary);
        // Clearing the read flag matters because NotifyTask sends nothing for an update that is
        // read by the time it runs.
        update.setIsRead(false);
        TWPublisherUpdateDAO.save(update);

        BackgroundServices.getInstance().notifyUser(invitee.getInfo().getUserInfoId()); //send flag update
        
        // The notification is scheduled only when a listener is given. share is passed as the
        // multi flag, which picks direct MailSender delivery for type 6.
        if (listener != null) {
            NotifyOptions options = new NotifyOptions();
            options.multipleDiagrams = new Boolean(multipleDiagrams);
            NotificationScheduler.getInstance().scheduleNotify(fhost, update, options, share, listener);
        }
        return eventCode;
    }
}
