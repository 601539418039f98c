/*
 * Collects a user's effective rights into plain boolean fields at construction and answers the
 * manage checks from them. The constructor copies each right from the user, then ORs in the
 * matching right from every group. A right held by the user or any group is therefore granted, and
 * the merge never takes one back. In embedded instance mode the custom process canvas right is
 * then forced on. After that the fields change only through the setters, nothing recomputes them,
 * and canManageUsers, canManageGroups and canManageProjects read whatever values are current.
 */
package app.command;

import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserGroup;

import app.project.InstanceConfig;

public class UserPermissions {

	/**
	 * Account and project administration rights, which canManageUsers and canManageProjects
	 * combine.
	 */
	private boolean createTwProject;
	private boolean updateTwProject;
	private boolean deleteTwProject;
	private boolean createUser;
	private boolean updateUser;
	private boolean deleteUser;

	/**
	 * Per-project configuration and teamwork rights, merged the same way but not read by any
	 * manage check in this class.
	 */
	private boolean allowAccessLockedContent;
	private boolean manageRefProject;
	private boolean changeProjectOptions;
	private boolean configProjectStereotype;
	private boolean configDefaultTaggedValues;
	private boolean configRequirements;
	private boolean projectManagementLookups;
	private boolean businessRuleKeywords;
	private boolean configViewpoints;
	private boolean configDesignPattern;
	private boolean changeDocTemplate;
	private boolean autoMirrorModel;
	private boolean configUxStatus;
	private boolean customProcessCanvas;
	private boolean twCreateTag;
	private boolean twCreateBranch;
	private boolean twMergeBranch;
	private boolean twDeleteBranch;


	public UserPermissions(VPUser user) {
		this.createTwProject = user.getCreateTWProject();
		this.updateTwProject = user.getUpdateTWProject();
		this.deleteTwProject = user.getDeleteTWProject();
		this.createUser = user.getCreateUser();
		this.updateUser = user.getUpdateUser();
		this.deleteUser = user.getDeleteUser();
		this.allowAccessLockedContent = user.getAllowAccessLockedContent();
		this.manageRefProject = user.getManageRefProject();
		this.changeProjectOptions = user.getChangeProjectOptions();
		this.configProjectStereotype = user.getConfigProjectStereotype();
		this.configDefaultTaggedValues = user.getConfigDefaultTaggedValues();
		this.configRequirements = user.getConfigRequirements();
		this.projectManagementLookups = user.getProjectManagementLookups();
		this.businessRuleKeywords = user.getBusinessRuleKeywords();
		this.configViewpoints = user.getConfigViewpoints();
		this.configUxStatus = user.getConfigUxStatus();
		this.configDesignPattern = user.getConfigDesignPattern();
		this.changeDocTemplate = user.getChangeDocTemplate();
		this.autoMirrorModel = user.getAutoMirrorModel();
		this.customProcessCanvas = user.getCustomProcessCanvas();
		this.twCreateTag = user.getTwCreateTag();
		this.twCreateBranch = user.getTwCreateBranch();
		this.twMergeBranch = user.getTwMergeBranch();
		this.twDeleteBranch = user.getTwDeleteBranch();

		// Example: a user without twCreateBranch who belongs to three groups, one of which grants
		// it, ends with twCreateBranch true. With no groups only the user's own values remain. The
		// non-short-circuit | still calls every group getter on each pass.
		VPUserGroup[] group = user.groups.toArray();
		for (VPUserGroup g : group) {
			this.createTwProject = this.createTwProject | g.getCreateTWProject();
			this.updateTwProject = this.updateTwProject | g.getUpdateTWProject();
			this.deleteTwProject = this.deleteTwProject | g.getDeleteTWProject();
			this.createUser = this.createUser | g.getCreateUser();
			this.updateUser = this.updateUser | g.getUpdateUser();
			// The user's own value comes from getDeleteUser, but from groups only getManageGroup
			// is read into this field.
			this.deleteUser = this.deleteUser | g.getManageGroup();

			this.allowAccessLockedContent = this.allowAccessLockedContent | g.getAllowAccessLockedContent();
			this.manageRefProject = this.manageRefProject | g.getManageRefProject();
			this.changeProjectOptions = this.changeProjectOptions | g.getChangeProjectOptions();
			this.configProjectStereotype = this.configProjectStereotype | g.getConfigProjectStereotype();
			this.configDefaultTaggedValues = this.configDefaultTaggedValues | g.getConfigDefaultTaggedValues();
			this.configRequirements = this.configRequirements | g.getConfigRequirements();
			this.projectManagementLookups = this.projectManagementLookups | g.getProjectManagementLookups();
			this.businessRuleKeywords = this.businessRuleKeywords | g.getBusinessRuleKeywords();
			this.configViewpoints = this.configViewpoints | g.getConfigViewpoints();
			this.configUxStatus = this.configUxStatus | g.getConfigUxStatus();
			this.configDesignPattern = this.configDesignPattern | g.getConfigDesignPattern();
			this.changeDocTemplate = this.changeDocTemplate | g.getChangeDocTemplate();
			this.autoMirrorModel = this.autoMirrorModel | g.getAutoMirrorModel();
			this.customProcessCanvas = this.customProcessCanvas | g.getCustomProcessCanvas();
			this.twCreateTag = this.twCreateTag | g.getTwCreateTag();
			this.twCreateBranch = this.twCreateBranch | g.getTwCreateBranch();
			this.twMergeBranch = this.twMergeBranch | g.getTwMergeBranch();
			this.twDeleteBranch = this.twDeleteBranch | g.getTwDeleteBranch();			
		}
		// Runs after the group merge, so in embedded mode the right ends up on whatever the user
		// and groups hold; in any other mode it keeps its merged value.
		if(!this.customProcessCanvas && InstanceConfig.getInstance().getMode() == InstanceConfig.MODE_EMBEDDED) {
			this.customProcessCanvas = true;
		}
	}

	public boolean isCreateTwProject() {
		return createTwProject;
	}

	/**
	 * Setters overwrite the merged value as given, and a setter is the only way a granted right
	 * can return to false.
	 */
	public void setCreateTwProject(boolean createTwProject) {
		this.createTwProject = createTwProject;
	}

	public boolean isUpdateTwProject() {
		return updateTwProject;
	}

	public void setUpdateTwProject(boolean updateTwProject) {
		this.updateTwProject = updateTwProject;
	}

	public boolean isDeleteTwProject() {
		return deleteTwProject;
	}

	/**
	 * Feeds canManageProjects together with the create and update project flags.
	 */
	public void setDeleteTwProject(boolean deleteTwProject) {
		this.deleteTwProject = deleteTwProject;
	}

	public boolean isCreateUser() {
		return createUser;
	}

	public void setCreateUser(boolean createUser) {
		this.createUser = createUser;
	}

	public boolean isUpdateUser() {
		return updateUser;
	}

	/**
	 * Feeds canManageUsers together with createUser and deleteUser.
	 */
	public void setUpdateUser(boolean updateUser) {
		this.updateUser = updateUser;
	}

	public boolean isDeleteUser() {
		return deleteUser;
	}

	/**
	 * Changes both canManageUsers and canManageGroups, since both read this field.
	 */
	public void setDeleteUser(boolean deleteUser) {
		this.deleteUser = deleteUser;
	}

	public boolean isAllowAccessLockedContent() {
		return allowAccessLockedContent;
	}

	public void setAllowAccessLockedContent(boolean allowAccessLockedContent) {
		this.allowAccessLockedContent = allowAccessLockedContent;
	}

	public boolean isManageRefProject() {
		return manageRefProject;
	}

	public void setManageRefProject(boolean manageRefProject) {
		this.manageRefProject = manageRefProject;
	}

	public boolean isChangeProjectOptions() {
		return changeProjectOptions;
	}

	public void setChangeProjectOptions(boolean changeProjectOptions) {
		this.changeProjectOptions = changeProjectOptions;
	}

	public boolean isConfigProjectStereotype() {
		return configProjectStereotype;
	}

	public void setConfigProjectStereotype(boolean configProjectStereotype) {
		this.configProjectStereotype = configProjectStereotype;
	}

	public boolean isConfigDefaultTaggedValues() {
		return configDefaultTaggedValues;
	}

	public void setConfigDefaultTaggedValues(boolean configDefaultTaggedValues) {
		this.configDefaultTaggedValues = configDefaultTaggedValues;
	}

	public boolean isConfigRequirements() {
		return configRequirements;
	}

	public void setConfigRequirements(boolean configRequirements) {
		this.configRequirements = configRequirements;
	}

	public boolean isProjectManagementLookups() {
		return projectManagementLookups;
	}

	public void setProjectManagementLookups(boolean projectManagementLookups) {
		this.projectManagementLookups = projectManagementLookups;
	}

	public boolean isBusinessRuleKeywords() {
		return businessRuleKeywords;
	}

	public void setBusinessRuleKeywords(boolean businessRuleKeywords) {
		this.businessRuleKeywords = businessRuleKeywords;
	}

	public boolean isConfigUxStatus() {
		return configUxStatus;
	}

	public void setConfigUxStatus(boolean configUxStatus) {
		this.configUxStatus = configUxStatus;
	}

	public boolean isCustomProcessCanvas() {
		return customProcessCanvas;
	}

	/**
	 * Setting false here undoes the grant made in embedded mode.
	 */
	public void setCustomProcessCanvas(boolean customProcessCanvas) {
		this.customProcessCanvas = customProcessCanvas;
	}

	public boolean isConfigViewpoints() {
		return configViewpoints;
	}

	public void setConfigViewpoints(boolean configViewpoints) {
		this.configViewpoints = configViewpoints;
	}

	public boolean isConfigDesignPattern() {
		return configDesignPattern;
	}

	public void setConfigDesignPattern(boolean configDesignPattern) {
		this.configDesignPattern = configDesignPattern;
	}

	public boolean isChangeDocTemplate() {
		return changeDocTemplate;
	}

	public void setChangeDocTemplate(boolean changeDocTemplate) {
		this.changeDocTemplate = changeDocTemplate;
	}

	public boolean isAutoMirrorModel() {
		return autoMirrorModel;
	}

	public void setAutoMirrorModel(boolean autoMirrorModel) {
		this.autoMirrorModel = autoMirrorModel;
	}

	public boolean isTwCreateTag() {
		return twCreateTag;
	}

	public void setTwCreateTag(boolean twCreateTag) {
		this.twCreateTag = twCreateTag;
	}

	public boolean isTwCreateBranch() {
		return twCreateBranch;
	}

	public void setTwCreateBranch(boolean twCreateBranch) {
		this.twCreateBranch = twCreateBranch;
	}

	public boolean isTwMergeBranch() {
		return twMergeBranch;
	}

	public void setTwMergeBranch(boolean twMergeBranch) {
		this.twMergeBranch = twMergeBranch;
	}

	public boolean isTwDeleteBranch() {
		return twDeleteBranch;
	}

	public void setTwDeleteBranch(boolean twDeleteBranch) {
		this.twDeleteBranch = twDeleteBranch;
	}

	/** Managing users takes any of the create, update and delete user rights. */
	public boolean canManageUsers() {
		return createUser || updateUser || deleteUser;
	}

	/** Groups grant their manage group right as the delete user right (see the constructor). */
	public boolean canManageGroups() {
		return deleteUser;
	}

	/** Managing projects takes any of the create, update and delete project rights. */
	public boolean canManageProjects() {
		return createTwProject || updateTwProject || deleteTwProject;
	}

	/** No user or group right covers licences; only the manager and admin roles do. */
	public boolean canManageLicenses() {
		return false;
	}

	/** No user or group right covers the server settings; only the manager and admin roles do. */
	public boolean canManageSettings() {
		return false;
	}

	/** No user or group right covers backups; only the manager and admin roles do. */
	public boolean canManageBackups() {
		return false;
	}

	/**
	 * A single shared checker; PermissionChecker has no fields, so every caller can use this one
	 * instance.
	 */
	public static final PermissionChecker PERMISSION_CHECKER = new PermissionChecker();
}
