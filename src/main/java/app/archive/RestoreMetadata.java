package app.archive;

import java.sql.Timestamp;
import java.util.Map;

/**
 * What ArchiveReader found in an organization archive: an error text when loading it failed, and
 * the archived organization's own settings. An archive without the organization's row leaves
 * createDate null and every other setting at its default.
 */
public class RestoreMetadata {

	/** Null when the archive loaded. */
	public String error;

	public Timestamp createDate;
	public Timestamp expiryDate;
	public String sn;
	public String product;
	public long diskUsageLimit;
	public long currentDiskUsage;

	private Map<String, Object> row = new java.util.HashMap<String, Object>();

	RestoreMetadata() {
	}

	/**
	 * Takes the settings from the archived VPOrganization row, keyed by column name in any case.
	 */
	void setOrganizationRow(Map<String, Object> values) {
		row = new java.util.TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		row.putAll(values);
		createDate = getTimestamp("CreateDate");
		expiryDate = getTimestamp("ExpiryDate");
		sn = getString("Sn");
		product = getString("Product");
		diskUsageLimit = getLong("DiskUsageLimit");
		currentDiskUsage = getLong("CurrentDiskUsage");
	}

	public Long getDocTemplateLastSyncAt() {
		Object value = row.get("DocTemplateLastSyncAt");
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		Timestamp time = getTimestamp("DocTemplateLastSyncAt");
		return time == null ? null : time.getTime();
	}

	public boolean getShowPaneDiagramNavigator() {
		return getBoolean("ShowPaneDiagramNavigator");
	}

	public boolean getShowPaneModelExplorer() {
		return getBoolean("ShowPaneModelExplorer");
	}

	public boolean getShowPaneClassRepository() {
		return getBoolean("ShowPaneClassRepository");
	}

	public boolean getShowPaneLogicalView() {
		return getBoolean("ShowPaneLogicalView");
	}

	public boolean getShowPaneDiagramBacklog() {
		return getBoolean("ShowPaneDiagramBacklog");
	}

	/** Empty, never null, when the organization had none. */
	public String getServerBaseUrl() {
		String url = getString("ServerBaseUrl");
		return url == null ? "" : url;
	}

	public String getBefore141() {
		return getString("Before141");
	}

	public boolean getAllowCreateProject() {
		return getBoolean("AllowCreateProject");
	}

	public boolean getAllowCreateMember() {
		return getBoolean("AllowCreateMember");
	}

	public String getConfirmationToken() {
		return getString("ConfirmationToken");
	}

	public Boolean getSupportGoogleAccount() {
		return row.get("SupportGoogleAccount") == null ? null : getBoolean("SupportGoogleAccount");
	}

	public String getEvaluationExpiryDate() {
		return getString("EvaluationExpiryDate");
	}

	public boolean getVpDesktopOptions() {
		return getBoolean("VpDesktopOptions");
	}

	public Short getType() {
		Object value = row.get("Type");
		return value instanceof Number ? ((Number) value).shortValue() : null;
	}

	public String getRestrictedEmailDomains() {
		return getString("RestrictedEmailDomains");
	}

	public String getWorkspaceId() {
		return getString("WorkspaceId");
	}

	public Timestamp getActivateDate() {
		return getTimestamp("ActivateDate");
	}

	public Timestamp getLockEndDate() {
		return getTimestamp("LockEndDate");
	}

	public String getCsAccountEmail() {
		return getString("CsAccountEmail");
	}

	public long getCurrentOnlineStorageUsage() {
		return getLong("CurrentOnlineStorageUsage");
	}

	public long getOnlineStorageUsageLimit() {
		return getLong("OnlineStorageUsageLimit");
	}

	private String getString(String column) {
		Object value = row.get(column);
		return value == null ? null : value.toString();
	}

	private long getLong(String column) {
		Object value = row.get(column);
		return value instanceof Number ? ((Number) value).longValue() : 0L;
	}

	/** Stored as a number (BIT or TINYINT); anything but 0 is true. */
	private boolean getBoolean(String column) {
		Object value = row.get(column);
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
	}

	/** Written as "yyyy-MM-dd HH:mm:ss[.f]", with a T or a space between date and time. */
	private Timestamp getTimestamp(String column) {
		Object value = row.get(column);
		if (value == null) {
			return null;
		}
		try {
			return Timestamp.valueOf(value.toString().replace('T', ' '));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
