/*
 * Bean with no logic: every field has a getter and setter that store and return the value as
 * given, with no check or conversion. The persistence and query classes in this package read and
 * write it through them. Most fields are primitives, so a new instance starts at 0 or false; type,
 * supportGoogleAccount and docTemplateLastSyncAt are wrappers and start null.
 */
package com.vp.vpserver.server.model;

import java.sql.Timestamp;

/**
 * An organization (workspace) of the server: its domain, repository, storage figures,
 * subscription dates and options. Its id is the orgId of the other objects.
 */
public class VPOrganization {

	/**
	 * Persistent identifier; VPOrganizationDAO loads by it, and VPOrganizationCriteria refers to
	 * it in lower case as "id", unlike the "Id" of the other model classes.
	 */
	private int id;
	private String name;
	/**
	 * Matched exactly by VPOrganizationDAO.loadByDomain. Nothing here keeps domains unique, and
	 * that method caps its query at one row.
	 */
	private String domain;
	private String workspaceId;
	private String serverBaseUrl;
	private String product;
	private String repositoryFolder;
	/**
	 * A wrapper Short, so it may be null; unboxing a null into a short throws
	 * NullPointerException.
	 */
	private Short type;
	/**
	 * The four Timestamp setters keep the caller's object rather than a copy, and Timestamp is
	 * mutable, so a later change to that object changes this organization's value.
	 */
	private Timestamp createDate;
	private Timestamp activateDate;
	private Timestamp expiryDate;
	private Timestamp lockEndDate;
	/**
	 * Kept as a String, not a Timestamp like the other dates, so VPOrganizationCriteria filters it
	 * with a StringExpression and any ordering comparison is textual.
	 */
	private String evaluationExpiryDate;
	private String before141;
	/**
	 * Stored as given; nothing here creates, checks or clears it.
	 */
	private String confirmationToken;
	private String csAccountEmail;
	private String sn;
	private String restrictedEmailDomains;
	private boolean upgradePending;
	/**
	 * The usage and limit fields are stored independently; no accessor compares usage with its
	 * limit or rejects negative values.
	 */
	private long currentDiskUsage;
	private long diskUsageLimit;
	private long currentOnlineStorageUsage;
	private long onlineStorageUsageLimit;
	/**
	 * The flags from here to showPaneDiagramBacklog are primitive booleans and read false on a new
	 * instance until set.
	 */
	private boolean allowCreateMember;
	private boolean allowCreateProject;
	private boolean vpDesktopOptions;
	private boolean showPaneClassRepository;
	private boolean showPaneDiagramNavigator;
	private boolean showPaneLogicalView;
	private boolean showPaneModelExplorer;
	private boolean showPaneDiagramBacklog;
	/**
	 * Wrapper Boolean: null is a third state apart from true and false, and callers unboxing it
	 * must handle null.
	 */
	private Boolean supportGoogleAccount;
	private Long docTemplateLastSyncAt;

	public int getId() {
		return id;
	}

	public void setId(int value) {
		this.id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String value) {
		this.domain = value;
	}

	public String getWorkspaceId() {
		return workspaceId;
	}

	public void setWorkspaceId(String value) {
		this.workspaceId = value;
	}

	public String getServerBaseUrl() {
		return serverBaseUrl;
	}

	public void setServerBaseUrl(String value) {
		this.serverBaseUrl = value;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String value) {
		this.product = value;
	}

	public String getRepositoryFolder() {
		return repositoryFolder;
	}

	public void setRepositoryFolder(String value) {
		this.repositoryFolder = value;
	}

	public Short getType() {
		return type;
	}

	public void setType(Short value) {
		this.type = value;
	}

	public Timestamp getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Timestamp value) {
		this.createDate = value;
	}

	public Timestamp getActivateDate() {
		return activateDate;
	}

	public void setActivateDate(Timestamp value) {
		this.activateDate = value;
	}

	public Timestamp getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Timestamp value) {
		this.expiryDate = value;
	}

	public Timestamp getLockEndDate() {
		return lockEndDate;
	}

	public void setLockEndDate(Timestamp value) {
		this.lockEndDate = value;
	}

	public String getEvaluationExpiryDate() {
		return evaluationExpiryDate;
	}

	public void setEvaluationExpiryDate(String value) {
		this.evaluationExpiryDate = value;
	}

	public String getBefore141() {
		return before141;
	}

	public void setBefore141(String value) {
		this.before141 = value;
	}

	public String getConfirmationToken() {
		return confirmationToken;
	}

	public void setConfirmationToken(String value) {
		this.confirmationToken = value;
	}

	public String getCsAccountEmail() {
		return csAccountEmail;
	}

	public void setCsAccountEmail(String value) {
		this.csAccountEmail = value;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String value) {
		this.sn = value;
	}

	public String getRestrictedEmailDomains() {
		return restrictedEmailDomains;
	}

	public void setRestrictedEmailDomains(String value) {
		this.restrictedEmailDomains = value;
	}

	public boolean getUpgradePending() {
		return upgradePending;
	}

	public void setUpgradePending(boolean value) {
		this.upgradePending = value;
	}

	public long getCurrentDiskUsage() {
		return currentDiskUsage;
	}

	public void setCurrentDiskUsage(long value) {
		this.currentDiskUsage = value;
	}

	public long getDiskUsageLimit() {
		return diskUsageLimit;
	}

	public void setDiskUsageLimit(long value) {
		this.diskUsageLimit = value;
	}

	public long getCurrentOnlineStorageUsage() {
		return currentOnlineStorageUsage;
	}

	public void setCurrentOnlineStorageUsage(long value) {
		this.currentOnlineStorageUsage = value;
	}

	public long getOnlineStorageUsageLimit() {
		return onlineStorageUsageLimit;
	}

	public void setOnlineStorageUsageLimit(long value) {
		this.onlineStorageUsageLimit = value;
	}

	public boolean getAllowCreateMember() {
		return allowCreateMember;
	}

	public void setAllowCreateMember(boolean value) {
		this.allowCreateMember = value;
	}

	public boolean getAllowCreateProject() {
		return allowCreateProject;
	}

	public void setAllowCreateProject(boolean value) {
		this.allowCreateProject = value;
	}

	public boolean getVpDesktopOptions() {
		return vpDesktopOptions;
	}

	public void setVpDesktopOptions(boolean value) {
		this.vpDesktopOptions = value;
	}

	public boolean getShowPaneClassRepository() {
		return showPaneClassRepository;
	}

	public void setShowPaneClassRepository(boolean value) {
		this.showPaneClassRepository = value;
	}

	public boolean getShowPaneDiagramNavigator() {
		return showPaneDiagramNavigator;
	}

	public void setShowPaneDiagramNavigator(boolean value) {
		this.showPaneDiagramNavigator = value;
	}

	public boolean getShowPaneLogicalView() {
		return showPaneLogicalView;
	}

	public void setShowPaneLogicalView(boolean value) {
		this.showPaneLogicalView = value;
	}

	public boolean getShowPaneModelExplorer() {
		return showPaneModelExplorer;
	}

	public void setShowPaneModelExplorer(boolean value) {
		this.showPaneModelExplorer = value;
	}

	public boolean getShowPaneDiagramBacklog() {
		return showPaneDiagramBacklog;
	}

	public void setShowPaneDiagramBacklog(boolean value) {
		this.showPaneDiagramBacklog = value;
	}

	public Boolean getSupportGoogleAccount() {
		return supportGoogleAccount;
	}

	public void setSupportGoogleAccount(Boolean value) {
		this.supportGoogleAccount = value;
	}

	/** When the document templates were last synchronized (epoch millis); null when never. */
	public Long getDocTemplateLastSyncAt() {
		return docTemplateLastSyncAt;
	}

	/**
	 * Accepts null, which returns the value to the never-synchronized state.
	 */
	public void setDocTemplateLastSyncAt(Long value) {
		this.docTemplateLastSyncAt = value;
	}
}
