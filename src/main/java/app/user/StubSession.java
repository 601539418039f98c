/*
 * A LicenseHolder that keeps only an id and a name and answers every other query with a fixed
 * default: null for objects and strings, zero for numbers, and false for every flag except
 * isEnabled. Every setter except setName discards its argument.
 */
package app.user;

import com.vp.vpserver.server.jsp.UserRightInfo;
import com.vp.vpserver.server.model.VPUser;

import app.command.EditionLicense;
import app.command.EditionLicenseDecoder;
import app.command.ProductLicense;
import app.command.StandardLicense;

import common.util.IdGenerator;

public class StubSession
extends LicenseHolder {
    /**
     * Generated once when the instance is built and never changed, so getId returns the same value
     * for the object's whole life.
     */
    private String id = IdGenerator.generate();
    private String name;

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String name) {
        // The only setter whose value is kept; getName returns it, and it stays null until this is
        // called.
        this.name = name;
    }

    @Override
    public UserRightInfo[] getRights() {
        // Both rights getters return null rather than an empty array, so callers iterating them
        // must check for null.
        return null;
    }

    @Override
    public UserRightInfo[] getRightInfos() {
        return null;
    }

    /**
     * Ignores its argument; no getter in this class exposes an access code.
     */
    @Override
    public void setAccessCode(String accessCode) {
    }

    @Override
    public String getEmail() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return null;
    }

    /**
     * Does nothing, so getDisplayName stays null whatever is passed.
     */
    public void setDisplayName(String displayName) {
    }

    @Override
    public String getFullName() {
        return null;
    }

    @Override
    public int getLevel() {
        // getLevel, getCount, getPriority and getType all return zero.
        return 0;
    }

    @Override
    public void setActive(boolean active) {
    }

    @Override
    public boolean isAdmin() {
        return false;
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void setLocked(boolean locked) {
    }

    @Override
    public boolean isEnabled() {
        // The one flag that answers true; isAdmin, isDeleted, isGuest, isSuper and isSecure all
        // answer false.
        return true;
    }

    @Override
    public void setRole(int role) {
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public void setVisible(boolean visible) {
    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
    }

    @Override
    public boolean isGuest() {
        return false;
    }

    @Override
    public void setVerified(boolean verified) {
    }

    @Override
    public boolean isSuper() {
        return false;
    }

    @Override
    public void setStatus(int status) {
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public void setGroup(String group) {
    }

    @Override
    public String getGroup() {
        return null;
    }

    @Override
    public void setLocation(String location) {
    }

    @Override
    public String getLocation() {
        return null;
    }

    @Override
    public void setUser(VPUser user) {
    }

    @Override
    public ProductLicense getProductLicense() {
        // All four license getters return null, so any caller that reads a license from this
        // holder must handle null.
        return null;
    }

    @Override
    public EditionLicense getEditionLicense() {
        return null;
    }

    @Override
    public EditionLicenseDecoder getDecoder() {
        return null;
    }

    @Override
    public void setType(short type) {
    }

    @Override
    public short getType() {
        return 0;
    }

    @Override
    public StandardLicense getStandardLicense() {
        return null;
    }

    @Override
    public void setSecure(boolean secure) {
    }

    @Override
    public boolean isSecure() {
        return false;
    }
}
