/*
 * Grants access when the permission record marks the user as owner or initiator; getUserId returns
 * the denial message.
 */
package app.workflow.blueprint;

import com.vp.vpserver.server.model.WorkflowUserPermission;

final class InitiatePermissionRule implements PermissionCheck {
    @Override
    public boolean isOwner(WorkflowUserPermission userPer) {
        return userPer.getOwner() || userPer.getInitiate();
    }

    @Override
    public String getUserId() {
        return "You have no permission to initiate this process.";
    }
}
