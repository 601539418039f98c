/*
 * Reads UserGroup elements under a DataDocument root and creates or updates VPUserGroup records,
 * matching existing groups by name. exportUserGroup writes a group back out with the same
 * attribute names. Both import methods run the same steps and differ only in the result type whose
 * imported, updated and ignored counters they increment. An exception thrown partway through stops
 * the loop, but groups earlier in the loop have already been passed to save.
 */
package app.project;

import com.vp.vpserver.client.model.teamworkserver.TSImportUserResult;
import com.vp.vpserver.server.model.VPUserGroup;
import com.vp.vpserver.server.model.VPUserGroupCriteria;
import com.vp.vpserver.server.model.VPUserGroupDAO;
import com.vp.vpserver.shared.admin.AdImportUserResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hibernate.criterion.Projections;
import org.orm.PersistentException;

import app.config.IdSequence;
import common.util.IdGenerator;
import lib.xml.DataDocument;
import lib.xml.XmlElement;

public class UserGroupImporter {

    public static final String USER_GROUP_ELEMENT = "UserGroup";

    public static final String TW_ID_ATTR         = "twId";
    public static final String NAME_ATTR          = "name";
    public static final String DESCRIPTION_ATTR   = "description";

    public static final String ACTIVE_ATTR        = "active";
    public static final String DELETED_ATTR       = "deleted";

    /**
     * duplicateErrorHandling decides what happens to an existing group. With 0 it is updated, with
     * 2 the import throws, and with any other value it is skipped and counted as ignored.
     */
    @Deprecated
    public static VPUserGroup[] importUserGroups(DataDocument dataDocument, 
                                                  short duplicateErrorHandling, TSImportUserResult importUserResult) throws PersistentException {
        XmlElement root              = dataDocument.getRoot();
        // The count is used only as the list's initial capacity.
        int size                     = root.countChildren(USER_GROUP_ELEMENT);
        List userGroupList           = new ArrayList(size);
        
        Iterator <XmlElement> itGroups = root.getChildren(USER_GROUP_ELEMENT);
        // A null iterator is treated as no children, so the method returns an empty array.
        while (itGroups != null && itGroups.hasNext()) {
            XmlElement groupElem = (XmlElement)itGroups.next();
            
            String name = groupElem.getAttribute(NAME_ATTR);
            // A blank or whitespace-only name aborts the whole import instead of skipping that one
            // element.
            if (name == null || name.trim().length() == 0) {
                throw new PersistentException("No name attribute");
            }
            
            VPUserGroupCriteria userGroupCriteria = new VPUserGroupCriteria();
            userGroupCriteria.Name.eq(name);
            VPUserGroup userGroup = userGroupCriteria.uniqueVPUserGroup();
            // Example: with duplicateErrorHandling 1 and an existing group named "Dev", the
            // ignored count rises by one, and "Dev" is neither saved nor returned.
            if (userGroup != null && duplicateErrorHandling != 0) {
                if (duplicateErrorHandling == 2) {
                    throw new PersistentException("Duplicate usergroup \"" + name + "\".");
                } else {
                    importUserResult.setIgnoredRoleCount(importUserResult.getIgnoredRoleCount() + 1);
                    continue;
                }
            } else if (userGroup == null) {
                // A new group defaults to active unless an active attribute below overrides it.
                userGroup = VPUserGroupDAO.createVPUserGroup();
                userGroup.setActive(true);
                
                if (groupElem.hasAttribute(TW_ID_ATTR)) {
                    String twId = groupElem.getAttribute(TW_ID_ATTR);
                    VPUserGroupCriteria criteria = new VPUserGroupCriteria();
                    criteria.TwId.eq(twId);
                    // Excluding the new group's own id means only a different group that already
                    // holds twId counts as a duplicate.
                    criteria.Id.ne(userGroup.getId());
                    criteria.setProjection(Projections.rowCount());
                    // The row-count projection returns a single Number.
                    if (((Number)criteria.uniqueResult()).intValue() > 0) {
                        throw new PersistentException("Duplicate teamwork id \"" + twId + "\" for usergroup: " + name);
                    }
                    userGroup.setTwId(twId);
                } else {
                    // When the element has no twId, a generated one is assigned.
                    userGroup.setTwId(IdGenerator.generate());
                }
                // userGroupId comes from IdSequence and is separate from twId.
                userGroup.setUserGroupId(IdSequence.getInstance().nextId());
                importUserResult.setImportedRoleCount(importUserResult.getImportedRoleCount() + 1);
            } else {
                // For an existing group, a twId in the element must equal the stored one. If the
                // element has no twId, the stored value is kept.
                if (groupElem.hasAttribute(TW_ID_ATTR) && !groupElem.getAttribute(TW_ID_ATTR).equals(userGroup.getTwId())) {
                    throw new PersistentException("Unmatch teamwork id for usergroup: " + name);
                }
                importUserResult.setUpdatedRoleCount(importUserResult.getUpdatedRoleCount() + 1);
            }
            
            // The name was already checked above, so this sets the same value again.
            if (groupElem.hasAttribute(NAME_ATTR)) {
                userGroup.setName(groupElem.getAttribute(NAME_ATTR));
            }
            if (groupElem.hasAttribute(DESCRIPTION_ATTR)) {
                userGroup.setDescription(groupElem.getAttribute(DESCRIPTION_ATTR));
            }
            if (groupElem.hasAttribute(ACTIVE_ATTR)) {
                userGroup.setActive(groupElem.getBoolean(ACTIVE_ATTR));
            }
            if (groupElem.hasAttribute(DELETED_ATTR)) {
                userGroup.setDeleted(groupElem.getBoolean(DELETED_ATTR));
            }
            // Each group is saved as soon as it is processed, not at the end of the import.
            VPUserGroupDAO.save(userGroup);
            userGroupList.add(userGroup);
        }
        // The array holds the created and updated groups in document order. Ignored groups are not
        // included.
        return (VPUserGroup[]) userGroupList.toArray(new VPUserGroup[userGroupList.size()]);
    }

    /**
     * Same steps as the deprecated overload, but the counters go to AdImportUserResult.
     */
    public static VPUserGroup[] importUserGroups(DataDocument dataDocument, 
                                                      short duplicateErrorHandling, AdImportUserResult importUserResult) throws PersistentException {
            XmlElement root              = dataDocument.getRoot();
            int size                     = root.countChildren(USER_GROUP_ELEMENT);
            List userGroupList           = new ArrayList(size);
            
            Iterator <XmlElement> itGroups = root.getChildren(USER_GROUP_ELEMENT);
            while (itGroups != null && itGroups.hasNext()) {
                XmlElement groupElem = (XmlElement)itGroups.next();
                
                String name = groupElem.getAttribute(NAME_ATTR);
                if (name == null || name.trim().length() == 0) {
                    throw new PersistentException("No name attribute");
                }
                
                VPUserGroupCriteria userGroupCriteria = new VPUserGroupCriteria();
                userGroupCriteria.Name.eq(name);
                VPUserGroup userGroup = userGroupCriteria.uniqueVPUserGroup();
                // With duplicateErrorHandling 0, an existing group skips this branch and is
                // updated below.
                if (userGroup != null && duplicateErrorHandling != 0) {
                    if (duplicateErrorHandling == 2) {
                        throw new PersistentException("Duplicate usergroup \"" + name + "\".");
                    } else {
                        importUserResult.setIgnoredRoleCount(importUserResult.getIgnoredRoleCount() + 1);
                        continue;
                    }
                } else if (userGroup == null) {
                    userGroup = VPUserGroupDAO.createVPUserGroup();
                    userGroup.setActive(true);
                    
                    if (groupElem.hasAttribute(TW_ID_ATTR)) {
                        String twId = groupElem.getAttribute(TW_ID_ATTR);
                        VPUserGroupCriteria criteria = new VPUserGroupCriteria();
                        criteria.TwId.eq(twId);
                        criteria.Id.ne(userGroup.getId());
                        criteria.setProjection(Projections.rowCount());
                        // If another group already holds this twId, the import stops here, after
                        // earlier elements were saved.
                        if (((Number)criteria.uniqueResult()).intValue() > 0) {
                            throw new PersistentException("Duplicate teamwork id \"" + twId + "\" for usergroup: " + name);
                        }
                        userGroup.setTwId(twId);
                    } else {
                        userGroup.setTwId(IdGenerator.generate());
                    }
                    userGroup.setUserGroupId(IdSequence.getInstance().nextId());
                    importUserResult.setImportedRoleCount(importUserResult.getImportedRoleCount() + 1);
                } else {
                    if (groupElem.hasAttribute(TW_ID_ATTR) && !groupElem.getAttribute(TW_ID_ATTR).equals(userGroup.getTwId())) {
                        throw new PersistentException("Unmatch teamwork id for usergroup: " + name);
                    }
                    importUserResult.setUpdatedRoleCount(importUserResult.getUpdatedRoleCount() + 1);
                }
                
                if (groupElem.hasAttribute(NAME_ATTR)) {
                    userGroup.setName(groupElem.getAttribute(NAME_ATTR));
                }
                if (groupElem.hasAttribute(DESCRIPTION_ATTR)) {
                    userGroup.setDescription(groupElem.getAttribute(DESCRIPTION_ATTR));
                }
                if (groupElem.hasAttribute(ACTIVE_ATTR)) {
                    userGroup.setActive(groupElem.getBoolean(ACTIVE_ATTR));
                }
                if (groupElem.hasAttribute(DELETED_ATTR)) {
                    userGroup.setDeleted(groupElem.getBoolean(DELETED_ATTR));
                }
                VPUserGroupDAO.save(userGroup);
                userGroupList.add(userGroup);
            }
            return (VPUserGroup[]) userGroupList.toArray(new VPUserGroup[userGroupList.size()]);
        }
	
	/**
	 * Writes all five attributes, so an exported group re-imported by name matches its stored
	 * twId.
	 */
	public static void exportUserGroup(VPUserGroup userGroup, XmlElement parent) throws PersistentException {
		XmlElement child = parent.addElement(USER_GROUP_ELEMENT);
		
		child.setAttribute(TW_ID_ATTR, userGroup.getTwId());
		child.setAttribute(NAME_ATTR, userGroup.getName());
		child.setAttribute(DESCRIPTION_ATTR, userGroup.getDescription());
		
		child.setAttribute(ACTIVE_ATTR, userGroup.getActive());
		child.setAttribute(DELETED_ATTR, userGroup.getDeleted());
	}
	
}
