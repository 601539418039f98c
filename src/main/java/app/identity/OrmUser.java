/*
 * Presents a VPUserInfo as an engine User that cannot be changed. The id is the userInfoId as a
 * string, the first name is the info's name, and the email passes through. The last name and
 * password are always empty strings, and every setter does nothing. wrapAll creates one wrapper
 * per entry, in order.
 */
package app.identity;

import com.vp.vpserver.server.model.VPUserInfo;

import java.util.ArrayList;
import java.util.List;

import org.camunda.bpm.engine.identity.User;

public class OrmUser implements User {
    private VPUserInfo info;

    private OrmUser(VPUserInfo info) {
        this.info = info;
    }

    public static User wrap(VPUserInfo info) {
        return new OrmUser(info);
    }

    public static List<User> wrapAll(List<VPUserInfo> infos) {
        List<User> result = new ArrayList<User>();
        for (VPUserInfo info : infos) {
            result.add(wrap(info));
        }
        return result;
    }

    @Override
    public void setId(String id) {
        // read-only
    }

    @Override
    public String getId() {
        return String.valueOf(info.getUserInfoId());
    }

    @Override
    public void setFirstName(String firstName) {
        // read-only
    }

    @Override
    public String getFirstName() {
        return info.getName();
    }

    @Override
    public void setLastName(String lastName) {
        // read-only
    }

    @Override
    public String getLastName() {
        // The info's single name field is reported as the first name, so the last name stays
        // blank.
        return "";
    }

    @Override
    public void setEmail(String email) {
        // read-only
    }

    @Override
    public String getEmail() {
        return info.getEmail();
    }

    @Override
    public void setPassword(String password) {
        // never
    }

    @Override
    public String getPassword() {
        // No password is ever exposed, and OrmIdentityProvider.checkPassword always refuses.
        return "";
    }

}
