/*
 * Grants access when the permission record marks the user as owner or editor; getUserId returns
 * the denial message, not an id.
 */
package app.workflow.blueprint;

import com.vp.vpserver.server.model.WorkflowUserPermission;

final class EditPermissionRule implements PermissionCheck {
    @Override
    public boolean isOwner(WorkflowUserPermission userPer) {
        return userPer.getOwner() || userPer.getEdit();
    }

    @Override
    public String getUserId() {
        return "You have no permission to edit this process blueprint.";
    }
}
