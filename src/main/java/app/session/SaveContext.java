package app.session;

import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWProject;

/**
 * The members, watchers and feature flags of a project or of one branch, as the administration's
 * project settings save them (ProjectResource.applyProjectParameters): {@link ProjectSaveContext}
 * for a project, {@link BranchSaveContext} for a branch.
 */
public abstract class SaveContext implements ProjectMembership
{
	/**
	 * @return the branches that follow the memberships given: a project's branches; none for a
	 * branch
	 */
	public abstract TWBranch[] getBranches();

	/**
	 * @return the project saved, or the project of the branch saved
	 */
	public abstract TWProject getProject();
}
