/*
 * Package-private contract that pairs an ownership test on a permission record with a user id.
 */
package app.workflow.blueprint;

import com.vp.vpserver.server.model.WorkflowUserPermission;

interface PermissionCheck
{
    public boolean isOwner(WorkflowUserPermission perm);

    public String getUserId();
}
