/*
 * Wraps a VPUserGroup as a read-only engine Group. The id is the group's TwId turned into a
 * string, the name passes through, the type is fixed to "default", and every setter ignores its
 * argument. wrapAll builds one wrapper per input element and keeps the input order, so an empty
 * list gives an empty result.
 */
package app.identity;

import com.vp.vpserver.server.model.VPUserGroup;

import java.util.ArrayList;
import java.util.List;

import org.camunda.bpm.engine.identity.Group;

public class OrmGroup implements Group {
    private VPUserGroup group;

    private OrmGroup(VPUserGroup group) {
        this.group = group;
    }

    public static Group wrap(VPUserGroup group) {
        return new OrmGroup(group);
    }

    public static List<Group> wrapAll(List<VPUserGroup> groups) {
        List<Group> result = new ArrayList<Group>();
        for (VPUserGroup group : groups) {
            result.add(wrap(group));
        }
        return result;
    }

    @Override
    public void setId(String id) {
        // read-only
    }

    @Override
    public String getId() {
        return String.valueOf(group.getTwId());
    }

    @Override
    public void setName(String name) {
        // read-only
    }

    @Override
    public String getName() {
        return group.getName();
    }

    @Override
    public void setType(String type) {
        // read-only
    }

    @Override
    public String getType() {
        return "default";
    }

}
