/*
 * A PermissionCheck that keeps a user id fixed at construction. isOwner returns the permission
 * record's owner flag as it is, without comparing it with that id.
 */
package app.workflow.blueprint;

import com.vp.vpserver.server.model.WorkflowUserPermission;

class OwnerPermissionCheck implements PermissionCheck {

    private String userId;

    public OwnerPermissionCheck(String userId) {
        this.userId = userId;
    }

    @Override
    public boolean isOwner(WorkflowUserPermission perm) {
        return perm.getOwner();
    }

    @Override
    public String getUserId() {
        return userId;
    }
}
