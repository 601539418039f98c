/*
 * Query builder for organizations. The constructor binds one typed expression per property name to
 * this criteria, the session constructors supply the Hibernate criteria, and the result methods
 * return one organization or an array. Unlike the story and status criteria, it adds no orgId
 * restriction, so it searches across every organization, which lets VPOrganizationDAO.loadByDomain
 * find one by domain alone.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.LongExpression;
import org.orm.criteria.ShortExpression;
import org.orm.criteria.StringExpression;
import org.orm.criteria.TimestampExpression;

/**
 * Criteria on VPOrganization.
 */
public class VPOrganizationCriteria extends AbstractORMCriteria {

	/**
	 * Each field restricts the property named in its string, and restrictions from several fields
	 * accumulate on the same query.
	 */
	public final IntegerExpression id;
	public final StringExpression name;
	public final StringExpression domain;
	public final StringExpression workspaceId;
	public final StringExpression serverBaseUrl;
	public final StringExpression product;
	public final StringExpression repositoryFolder;
	/**
	 * ShortExpression on a nullable Short; an eq restriction does not match rows where type is
	 * null.
	 */
	public final ShortExpression type;
	public final TimestampExpression createDate;
	public final TimestampExpression activateDate;
	public final TimestampExpression expiryDate;
	public final TimestampExpression lockEndDate;
	/**
	 * This date is a String property, so ordering restrictions compare characters rather than
	 * times.
	 */
	public final StringExpression evaluationExpiryDate;
	public final StringExpression before141;
	public final StringExpression confirmationToken;
	public final StringExpression csAccountEmail;
	public final StringExpression sn;
	public final StringExpression restrictedEmailDomains;
	public final BooleanExpression upgradePending;
	public final LongExpression currentDiskUsage;
	public final LongExpression diskUsageLimit;
	public final LongExpression currentOnlineStorageUsage;
	public final LongExpression onlineStorageUsageLimit;
	public final BooleanExpression allowCreateMember;
	public final BooleanExpression allowCreateProject;
	public final BooleanExpression vpDesktopOptions;
	public final BooleanExpression showPaneClassRepository;
	public final BooleanExpression showPaneDiagramNavigator;
	public final BooleanExpression showPaneLogicalView;
	public final BooleanExpression showPaneModelExplorer;
	public final BooleanExpression showPaneDiagramBacklog;
	/**
	 * Built on the nullable Boolean property; rows holding null match neither eq(true) nor
	 * eq(false).
	 */
	public final BooleanExpression supportGoogleAccount;

	/**
	 * docTemplateLastSyncAt gets no expression here, so it cannot be restricted through this
	 * class.
	 */
	public VPOrganizationCriteria(Criteria criteria) {
		super(criteria);
		id = new IntegerExpression("id", this);
		name = new StringExpression("name", this);
		domain = new StringExpression("domain", this);
		workspaceId = new StringExpression("workspaceId", this);
		serverBaseUrl = new StringExpression("serverBaseUrl", this);
		product = new StringExpression("product", this);
		repositoryFolder = new StringExpression("repositoryFolder", this);
		type = new ShortExpression("type", this);
		createDate = new TimestampExpression("createDate", this);
		activateDate = new TimestampExpression("activateDate", this);
		expiryDate = new TimestampExpression("expiryDate", this);
		lockEndDate = new TimestampExpression("lockEndDate", this);
		evaluationExpiryDate = new StringExpression("evaluationExpiryDate", this);
		before141 = new StringExpression("before141", this);
		confirmationToken = new StringExpression("confirmationToken", this);
		csAccountEmail = new StringExpression("csAccountEmail", this);
		sn = new StringExpression("sn", this);
		restrictedEmailDomains = new StringExpression("restrictedEmailDomains", this);
		upgradePending = new BooleanExpression("upgradePending", this);
		currentDiskUsage = new LongExpression("currentDiskUsage", this);
		diskUsageLimit = new LongExpression("diskUsageLimit", this);
		currentOnlineStorageUsage = new LongExpression("currentOnlineStorageUsage", this);
		onlineStorageUsageLimit = new LongExpression("onlineStorageUsageLimit", this);
		allowCreateMember = new BooleanExpression("allowCreateMember", this);
		allowCreateProject = new BooleanExpression("allowCreateProject", this);
		vpDesktopOptions = new BooleanExpression("vpDesktopOptions", this);
		showPaneClassRepository = new BooleanExpression("showPaneClassRepository", this);
		showPaneDiagramNavigator = new BooleanExpression("showPaneDiagramNavigator", this);
		showPaneLogicalView = new BooleanExpression("showPaneLogicalView", this);
		showPaneModelExplorer = new BooleanExpression("showPaneModelExplorer", this);
		showPaneDiagramBacklog = new BooleanExpression("showPaneDiagramBacklog", this);
		supportGoogleAccount = new BooleanExpression("supportGoogleAccount", this);
	}

	/**
	 * Creates the Hibernate criteria for VPOrganization on the given session and hands it to the
	 * main constructor.
	 */
	public VPOrganizationCriteria(PersistentSession session) {
		this(session.createCriteria(VPOrganization.class));
	}

	/**
	 * Uses the session from VPServerDesignPersistentManager; only this constructor can throw
	 * PersistentException while getting it.
	 */
	public VPOrganizationCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	/**
	 * Single-result query; VPOrganizationDAO.loadByDomain caps the rows at one before calling it.
	 */
	public VPOrganization uniqueVPOrganization() {
		return (VPOrganization) super.uniqueResult();
	}

	/**
	 * Sized to the list, so toArray fills that array; no match gives a zero-length array rather
	 * than null.
	 */
	public VPOrganization[] listVPOrganization() {
		java.util.List list = super.list();
		return (VPOrganization[]) list.toArray(new VPOrganization[list.size()]);
	}
}
