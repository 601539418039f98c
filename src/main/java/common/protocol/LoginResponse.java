package common.protocol;

import com.vp.vpserver.server.jsp.UserRightInfo;
import com.vp.vpserver.server.model.VPUser;

/**
 * The answer to a client's sign-in, written as JSON by ResponseSerializer: whether it succeeded
 * (with the reason when not), the new session and its user, the user's rights, the features the
 * server's licence enables, the panes the organization shows and the server's versions.
 */
public class LoginResponse {

	private boolean success;
	private String errorMessage;
	private boolean upgradeRequired;
	private String serverVersion;
	private String productVersion;
	private String sessionId;
	private Integer userInfoId;
	private String userName;
	private String email;
	private String userId;
	private UserRightInfo[] permissions;
	private int organizationId;
	private boolean evaluation;
	private short diskUsageTier;
	private boolean publisherEnabled;
	private boolean commentEnabled;
	private boolean taskEnabled;
	private boolean workflowEnabled;
	private boolean notificationEnabled;
	private boolean showPaneClassRepository;
	private boolean showPaneDiagramNavigator;
	private boolean showPaneLogicalView;
	private boolean showPaneModelExplorer;
	private boolean showPaneDiagramBacklog;
	private int editorType;

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/** Whether the client must be upgraded before it can sign in. */
	public void setUpgradeRequired(boolean upgradeRequired) {
		this.upgradeRequired = upgradeRequired;
	}

	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/** The signed-in user, sent as the user's userInfoId (the id clients know people by). */
	public void setUser(VPUser user) {
		this.userInfoId = user == null || user.getInfo() == null ? null : Integer.valueOf(user.getInfo().getUserInfoId());
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/** The user's TW id. */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/** The rights granted to the user. */
	public void setPermissions(UserRightInfo[] permissions) {
		this.permissions = permissions;
	}

	public void setOrganizationId(int organizationId) {
		this.organizationId = organizationId;
	}

	/** Whether the session runs without a valid licence. */
	public void setEvaluation(boolean evaluation) {
		this.evaluation = evaluation;
	}

	public void setDiskUsageTier(short diskUsageTier) {
		this.diskUsageTier = diskUsageTier;
	}

	public void setPublisherEnabled(boolean publisherEnabled) {
		this.publisherEnabled = publisherEnabled;
	}

	public void setCommentEnabled(boolean commentEnabled) {
		this.commentEnabled = commentEnabled;
	}

	public void setTaskEnabled(boolean taskEnabled) {
		this.taskEnabled = taskEnabled;
	}

	public void setWorkflowEnabled(boolean workflowEnabled) {
		this.workflowEnabled = workflowEnabled;
	}

	public void setNotificationEnabled(boolean notificationEnabled) {
		this.notificationEnabled = notificationEnabled;
	}

	public void setShowPaneClassRepository(boolean showPaneClassRepository) {
		this.showPaneClassRepository = showPaneClassRepository;
	}

	public void setShowPaneDiagramNavigator(boolean showPaneDiagramNavigator) {
		this.showPaneDiagramNavigator = showPaneDiagramNavigator;
	}

	public void setShowPaneLogicalView(boolean showPaneLogicalView) {
		this.showPaneLogicalView = showPaneLogicalView;
	}

	public void setShowPaneModelExplorer(boolean showPaneModelExplorer) {
		this.showPaneModelExplorer = showPaneModelExplorer;
	}

	public void setShowPaneDiagramBacklog(boolean showPaneDiagramBacklog) {
		this.showPaneDiagramBacklog = showPaneDiagramBacklog;
	}

	/** The diagram editor the client opens diagrams in; 0 for its own. */
	public void setEditorType(int editorType) {
		this.editorType = editorType;
	}
}
