package com.vp.vpserver.server.admin.rest;

import com.vp.vpserver.server.model.PmActivity;
import com.vp.vpserver.server.model.PmActivityCriteria;

import java.io.File;

import org.orm.PersistentException;

import app.project.InstanceConfig;

/**
 * The work items (JIT activities) of one available type (PmActivity.availableType) of the current
 * organization: the folder their files are kept in, the queries that select them, new records of
 * the type, and where the vendor offers more of them for download.
 * <p>
 * Each type keeps its files in a folder of its own, "workitems/&lt;type&gt;" in the organization's
 * repository folder; a record's filePath is the bare file name in that folder.
 */
public class WorkItemDelegate {

	/** The type used when a request names none. */
	private static final short DEFAULT_TYPE = 0;

	private final short type;

	private WorkItemDelegate(short type) {
		this.type = type;
	}

	/**
	 * The delegate of the type; null gives type 0.
	 */
	public static WorkItemDelegate create(Short type) {
		return new WorkItemDelegate(type == null ? DEFAULT_TYPE : type.shortValue());
	}

	/**
	 * The folder of this type's work item files (it may not exist yet).
	 */
	public File getFolder() {
		File root = new File(InstanceConfig.getCurrentOrganization().getRepositoryFolder(), "workitems");
		return new File(root, String.valueOf(type));
	}

	/**
	 * A criteria on the current organization's work items of this type.
	 *
	 * @param withFileOnly true to leave out records that have no stored file
	 */
	public PmActivityCriteria createCriteria(boolean withFileOnly) throws PersistentException {
		PmActivityCriteria criteria = new PmActivityCriteria();
		criteria.availableType.eq(type);
		if (withFileOnly) {
			criteria.filePath.isNotNull();
		}
		return criteria;
	}

	/**
	 * The HQL condition that createCriteria puts on the type (and, with withFileOnly, on the
	 * file), on the alias "Activity" of PmActivity, for example "Activity.availableType = 1".
	 */
	public String getHqlCondition(boolean withFileOnly) {
		String condition = "Activity.availableType = " + type;
		if (withFileOnly) {
			condition += " and Activity.filePath is not null";
		}
		return condition;
	}

	/**
	 * A new, unsaved work item of this type in the current organization.
	 */
	public PmActivity createWorkItem() {
		PmActivity activity = new PmActivity();
		activity.setAvailableType(type);
		activity.setOrgId(InstanceConfig.getCurrentOrganizationId());
		return activity;
	}

	/**
	 * The vendor's page where work items of this type are offered for download; the admin page
	 * links to it, and the files downloaded there are uploaded back through the JIT resource.
	 */
	public String getDownloadUrl() {
		return "https://www.vendor.example/workitems/?type=" + type;
	}
}
