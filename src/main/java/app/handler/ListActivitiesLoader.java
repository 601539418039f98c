/*
 * Lists the activities that have a file path, ordered by name, returning only each one's id and
 * last update time. A persistence error is logged and yields null.
 */
package app.handler;

import com.vp.vpserver.server.model.PmActivity;
import com.vp.vpserver.server.model.PmActivityCriteria;

import java.util.ArrayList;
import java.util.List;

import org.orm.PersistentException;

import app.user.LicenseHolder;
import core.log.Log2;
import core.model.Activity;

public class ListActivitiesLoader extends TaskHandler<Void, Activity[]> {

    public ListActivitiesLoader() {
        super(Void.class);
    }

    @Override
    protected Activity[] handle(LicenseHolder session, Void input) {
        try {
            PmActivityCriteria crit = new PmActivityCriteria();
            // Entries by "Example Vendor" are left out unless the system property is exactly
            // IncludeExampleVendor; an unset property also excludes them.
            if (!"IncludeExampleVendor".equals(System.getProperty("com.vp.vpserver.downloadworkitems"))) {
                crit.author.ne("Example Vendor");
            }
            crit.filePath.isNotNull();
            crit.name.order(true);
            PmActivity[] activities = crit.listPmActivity();
            List<Activity> temp = new ArrayList<Activity>();
            for (PmActivity act : activities) {
                Activity item = new Activity();
                item.setId(act.getActivityId());
                item.setLastUpdatedAt(act.getLastUpdatedAt());
                temp.add(item);
            }
            // No matching rows gives an empty array, not null.
            return temp.toArray(new Activity[temp.size()]);
        } catch (PersistentException ex) {
            Log2.error(ex);
        }
        return null;
    }
}
