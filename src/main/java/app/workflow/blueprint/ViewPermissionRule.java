/*
 * Grants access when the permission record marks the user as owner, editor or viewer; getUserId
 * returns the denial message.
 */
package app.workflow.blueprint;

import com.vp.vpserver.server.model.WorkflowUserPermission;

final class ViewPermissionRule implements PermissionCheck {
    @Override
    public boolean isOwner(WorkflowUserPermission userPer) {
        return userPer.getOwner() || userPer.getEdit() || userPer.getView();
    }

    @Override
    public String getUserId() {
        return "You have no permission to view this process blueprint.";
    }
}
