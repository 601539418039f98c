/*
 * Builds session-bound queries over VPUser_TWProject rows. A constructor creates the root criteria
 * and binds one expression per property to it. The rights use BooleanExpression and the ids use
 * IntegerExpression. Conditions go through those expressions, and uniqueVPUser_TWProject or
 * listVPUser_TWProject runs the query. The create...Criteria methods open a sub-criteria along the
 * user, project or branch association, so a query can filter on the joined object's own
 * properties.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.AssociationExpression;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.IntegerExpression;

/**
 * Criteria on VPUser_TWProject.
 */
public class VPUser_TWProjectCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	/**
	 * Each property from here down to AllowPostTaskComment is queried by its field name, so the
	 * strings in the constructor must keep matching VPUser_TWProject's property names.
	 */
	public final BooleanExpression UpdateProject;
	public final BooleanExpression ManageMember;
	public final IntegerExpression LatestCheckoutVersion;
	public final BooleanExpression AllowAccessLockedContent;
	public final BooleanExpression ManageReferenceProject;
	public final BooleanExpression ChangeProjectOptions;
	public final BooleanExpression ConfigProjectStereotype;
	public final BooleanExpression ConfigDefaultTaggedValues;
	public final BooleanExpression ConfigRequirements;
	public final BooleanExpression ProjectManagementLookups;
	public final BooleanExpression BusinessRuleKeywords;
	public final BooleanExpression ConfigViewpoints;
	public final BooleanExpression ConfigDesignPattern;
	public final BooleanExpression ChangeDocTemplate;
	public final BooleanExpression AutoMirrorModel;
	public final BooleanExpression CustomProcessCanvas;
	public final BooleanExpression TwCreateTag;
	public final BooleanExpression TwCreateBranch;
	public final BooleanExpression TwMergeBranch;
	public final BooleanExpression TwDeleteBranch;
	public final BooleanExpression AllowPostTaskComment;
	/**
	 * The path "vPUser.Id" filters on the linked user's id directly, without the join that
	 * createVPUserCriteria opens. tWProjectId and tWBranchId below do the same for the project and
	 * the branch.
	 */
	public final IntegerExpression vPUserId;
	public final AssociationExpression vPUser;
	public final IntegerExpression tWProjectId;
	public final AssociationExpression tWProject;
	public final IntegerExpression tWBranchId;
	public final AssociationExpression tWBranch;

	/**
	 * Every expression is bound to this criteria object, so conditions added through any of them
	 * narrow the same query.
	 */
	public VPUser_TWProjectCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		UpdateProject = new BooleanExpression("UpdateProject", this);
		ManageMember = new BooleanExpression("ManageMember", this);
		LatestCheckoutVersion = new IntegerExpression("LatestCheckoutVersion", this);
		AllowAccessLockedContent = new BooleanExpression("AllowAccessLockedContent", this);
		ManageReferenceProject = new BooleanExpression("ManageReferenceProject", this);
		ChangeProjectOptions = new BooleanExpression("ChangeProjectOptions", this);
		ConfigProjectStereotype = new BooleanExpression("ConfigProjectStereotype", this);
		ConfigDefaultTaggedValues = new BooleanExpression("ConfigDefaultTaggedValues", this);
		ConfigRequirements = new BooleanExpression("ConfigRequirements", this);
		ProjectManagementLookups = new BooleanExpression("ProjectManagementLookups", this);
		BusinessRuleKeywords = new BooleanExpression("BusinessRuleKeywords", this);
		ConfigViewpoints = new BooleanExpression("ConfigViewpoints", this);
		ConfigDesignPattern = new BooleanExpression("ConfigDesignPattern", this);
		ChangeDocTemplate = new BooleanExpression("ChangeDocTemplate", this);
		AutoMirrorModel = new BooleanExpression("AutoMirrorModel", this);
		CustomProcessCanvas = new BooleanExpression("CustomProcessCanvas", this);
		TwCreateTag = new BooleanExpression("TwCreateTag", this);
		TwCreateBranch = new BooleanExpression("TwCreateBranch", this);
		TwMergeBranch = new BooleanExpression("TwMergeBranch", this);
		TwDeleteBranch = new BooleanExpression("TwDeleteBranch", this);
		AllowPostTaskComment = new BooleanExpression("AllowPostTaskComment", this);
		vPUserId = new IntegerExpression("vPUser.Id", this);
		vPUser = new AssociationExpression("vPUser", this);
		tWProjectId = new IntegerExpression("tWProject.Id", this);
		tWProject = new AssociationExpression("tWProject", this);
		tWBranchId = new IntegerExpression("tWBranch.Id", this);
		tWBranch = new AssociationExpression("tWBranch", this);
	}

	public VPUser_TWProjectCriteria(PersistentSession session) {
		this(session.createCriteria(VPUser_TWProject.class));
	}

	/**
	 * Gets its session from the VPServerDesignPersistentManager singleton and throws
	 * PersistentException if that fails.
	 */
	public VPUser_TWProjectCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	/**
	 * Wraps the vPUser sub-criteria in VPUserCriteria, so conditions set on the result apply to
	 * the joined user rather than to the membership.
	 */
	public VPUserCriteria createVPUserCriteria() {
		return new VPUserCriteria(createCriteria("vPUser"));
	}

	public TWProjectCriteria createTWProjectCriteria() {
		return new TWProjectCriteria(createCriteria("tWProject"));
	}

	public TWBranchCriteria createTWBranchCriteria() {
		return new TWBranchCriteria(createCriteria("tWBranch"));
	}

	/**
	 * Casts the base class's single result to VPUser_TWProject.
	 */
	public VPUser_TWProject uniqueVPUser_TWProject() {
		return (VPUser_TWProject) super.uniqueResult();
	}

	/**
	 * Copies the raw list into an array sized to it, so no matches give a zero-length array rather
	 * than null.
	 */
	public VPUser_TWProject[] listVPUser_TWProject() {
		java.util.List list = super.list();
		return (VPUser_TWProject[]) list.toArray(new VPUser_TWProject[list.size()]);
	}
}
