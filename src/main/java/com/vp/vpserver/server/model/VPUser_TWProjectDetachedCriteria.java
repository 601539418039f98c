/*
 * Describes a query over VPUser_TWProject rows without needing a session. Each row joins a user, a
 * TW project and a TW branch, and carries boolean flags and integer values. Each public field
 * wraps one property path on the same underlying DetachedCriteria, so a condition set through any
 * field narrows that single query. The create...Criteria methods open a sub-criteria on one
 * association and wrap it in that entity's detached type, so conditions on the joined row stay
 * part of this query. The two result methods make the query executable on the session they are
 * given and cast what comes back.
 */
package com.vp.vpserver.server.model;

import org.hibernate.criterion.DetachedCriteria;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMDetachedCriteria;
import org.orm.criteria.AssociationExpression;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.IntegerExpression;

/**
 * Built without a session and bound to one only in uniqueVPUser_TWProject or listVPUser_TWProject.
 */
public class VPUser_TWProjectDetachedCriteria extends AbstractORMDetachedCriteria {

	/**
	 * Each expression is final and built in both constructors from a string that must match the
	 * mapped property name; the compiler does not catch a misspelled name.
	 */
	public final IntegerExpression Id;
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
	 * vPUserId compares the linked user's Id through the path vPUser.Id, while vPUser names the
	 * association itself; tWProject and tWBranch repeat the same pairing.
	 */
	public final IntegerExpression vPUserId;
	public final AssociationExpression vPUser;
	public final IntegerExpression tWProjectId;
	public final AssociationExpression tWProject;
	public final IntegerExpression tWBranchId;
	public final AssociationExpression tWBranch;

	/**
	 * Starts an empty query rooted at VPUser_TWProject and passes VPUser_TWProjectCriteria along
	 * to the base.
	 */
	public VPUser_TWProjectDetachedCriteria() {
		super(VPUser_TWProject.class, VPUser_TWProjectCriteria.class);
		// The fields can only be built after super has run, because each binds to
		// getDetachedCriteria(), which the base constructor sets up.
		Id = new IntegerExpression("Id", this.getDetachedCriteria());
		UpdateProject = new BooleanExpression("UpdateProject", this.getDetachedCriteria());
		ManageMember = new BooleanExpression("ManageMember", this.getDetachedCriteria());
		LatestCheckoutVersion = new IntegerExpression("LatestCheckoutVersion", this.getDetachedCriteria());
		AllowAccessLockedContent = new BooleanExpression("AllowAccessLockedContent", this.getDetachedCriteria());
		ManageReferenceProject = new BooleanExpression("ManageReferenceProject", this.getDetachedCriteria());
		ChangeProjectOptions = new BooleanExpression("ChangeProjectOptions", this.getDetachedCriteria());
		ConfigProjectStereotype = new BooleanExpression("ConfigProjectStereotype", this.getDetachedCriteria());
		ConfigDefaultTaggedValues = new BooleanExpression("ConfigDefaultTaggedValues", this.getDetachedCriteria());
		ConfigRequirements = new BooleanExpression("ConfigRequirements", this.getDetachedCriteria());
		ProjectManagementLookups = new BooleanExpression("ProjectManagementLookups", this.getDetachedCriteria());
		BusinessRuleKeywords = new BooleanExpression("BusinessRuleKeywords", this.getDetachedCriteria());
		ConfigViewpoints = new BooleanExpression("ConfigViewpoints", this.getDetachedCriteria());
		ConfigDesignPattern = new BooleanExpression("ConfigDesignPattern", this.getDetachedCriteria());
		ChangeDocTemplate = new BooleanExpression("ChangeDocTemplate", this.getDetachedCriteria());
		AutoMirrorModel = new BooleanExpression("AutoMirrorModel", this.getDetachedCriteria());
		CustomProcessCanvas = new BooleanExpression("CustomProcessCanvas", this.getDetachedCriteria());
		TwCreateTag = new BooleanExpression("TwCreateTag", this.getDetachedCriteria());
		TwCreateBranch = new BooleanExpression("TwCreateBranch", this.getDetachedCriteria());
		TwMergeBranch = new BooleanExpression("TwMergeBranch", this.getDetachedCriteria());
		TwDeleteBranch = new BooleanExpression("TwDeleteBranch", this.getDetachedCriteria());
		AllowPostTaskComment = new BooleanExpression("AllowPostTaskComment", this.getDetachedCriteria());
		vPUserId = new IntegerExpression("vPUser.Id", this.getDetachedCriteria());
		vPUser = new AssociationExpression("vPUser", this.getDetachedCriteria());
		tWProjectId = new IntegerExpression("tWProject.Id", this.getDetachedCriteria());
		tWProject = new AssociationExpression("tWProject", this.getDetachedCriteria());
		tWBranchId = new IntegerExpression("tWBranch.Id", this.getDetachedCriteria());
		tWBranch = new AssociationExpression("tWBranch", this.getDetachedCriteria());
	}

	/**
	 * Wraps a DetachedCriteria made elsewhere, for example a sub-criteria opened with
	 * createCriteria on an association, so the same fields filter that path.
	 */
	public VPUser_TWProjectDetachedCriteria(DetachedCriteria aDetachedCriteria) {
		super(aDetachedCriteria, VPUser_TWProjectCriteria.class);
		// This list repeats the first constructor's. A property added to one constructor must be
		// added to both, since a final field left unset in either constructor does not compile.
		Id = new IntegerExpression("Id", this.getDetachedCriteria());
		UpdateProject = new BooleanExpression("UpdateProject", this.getDetachedCriteria());
		ManageMember = new BooleanExpression("ManageMember", this.getDetachedCriteria());
		LatestCheckoutVersion = new IntegerExpression("LatestCheckoutVersion", this.getDetachedCriteria());
		AllowAccessLockedContent = new BooleanExpression("AllowAccessLockedContent", this.getDetachedCriteria());
		ManageReferenceProject = new BooleanExpression("ManageReferenceProject", this.getDetachedCriteria());
		ChangeProjectOptions = new BooleanExpression("ChangeProjectOptions", this.getDetachedCriteria());
		ConfigProjectStereotype = new BooleanExpression("ConfigProjectStereotype", this.getDetachedCriteria());
		ConfigDefaultTaggedValues = new BooleanExpression("ConfigDefaultTaggedValues", this.getDetachedCriteria());
		ConfigRequirements = new BooleanExpression("ConfigRequirements", this.getDetachedCriteria());
		ProjectManagementLookups = new BooleanExpression("ProjectManagementLookups", this.getDetachedCriteria());
		BusinessRuleKeywords = new BooleanExpression("BusinessRuleKeywords", this.getDetachedCriteria());
		ConfigViewpoints = new BooleanExpression("ConfigViewpoints", this.getDetachedCriteria());
		ConfigDesignPattern = new BooleanExpression("ConfigDesignPattern", this.getDetachedCriteria());
		ChangeDocTemplate = new BooleanExpression("ChangeDocTemplate", this.getDetachedCriteria());
		AutoMirrorModel = new BooleanExpression("AutoMirrorModel", this.getDetachedCriteria());
		CustomProcessCanvas = new BooleanExpression("CustomProcessCanvas", this.getDetachedCriteria());
		TwCreateTag = new BooleanExpression("TwCreateTag", this.getDetachedCriteria());
		TwCreateBranch = new BooleanExpression("TwCreateBranch", this.getDetachedCriteria());
		TwMergeBranch = new BooleanExpression("TwMergeBranch", this.getDetachedCriteria());
		TwDeleteBranch = new BooleanExpression("TwDeleteBranch", this.getDetachedCriteria());
		AllowPostTaskComment = new BooleanExpression("AllowPostTaskComment", this.getDetachedCriteria());
		vPUserId = new IntegerExpression("vPUser.Id", this.getDetachedCriteria());
		vPUser = new AssociationExpression("vPUser", this.getDetachedCriteria());
		tWProjectId = new IntegerExpression("tWProject.Id", this.getDetachedCriteria());
		tWProject = new AssociationExpression("tWProject", this.getDetachedCriteria());
		tWBranchId = new IntegerExpression("tWBranch.Id", this.getDetachedCriteria());
		tWBranch = new AssociationExpression("tWBranch", this.getDetachedCriteria());
	}

	/**
	 * Opens a sub-criteria on vPUser and wraps it; conditions set on the returned object filter
	 * the joined user within this same query, not a separate one.
	 */
	public VPUserDetachedCriteria createVPUserCriteria() {
		return new VPUserDetachedCriteria(createCriteria("vPUser"));
	}

	/**
	 * Same pattern for the tWProject association.
	 */
	public TWProjectDetachedCriteria createTWProjectCriteria() {
		return new TWProjectDetachedCriteria(createCriteria("tWProject"));
	}

	/**
	 * Same pattern for the tWBranch association.
	 */
	public TWBranchDetachedCriteria createTWBranchCriteria() {
		return new TWBranchDetachedCriteria(createCriteria("tWBranch"));
	}

	/**
	 * Binds the query to session and asks for a single row; the cast holds because the root entity
	 * is VPUser_TWProject.
	 */
	public VPUser_TWProject uniqueVPUser_TWProject(PersistentSession session) {
		return (VPUser_TWProject) super.createExecutableCriteria(session).uniqueResult();
	}

	/**
	 * Runs the query on session and copies the rows into an array sized from the list, so no
	 * matches gives a zero-length array rather than null.
	 */
	public VPUser_TWProject[] listVPUser_TWProject(PersistentSession session) {
		// createExecutableCriteria is called anew by each result method, so the same detached
		// query can be run again on another session.
		java.util.List list = super.createExecutableCriteria(session).list();
		return (VPUser_TWProject[]) list.toArray(new VPUser_TWProject[list.size()]);
	}
}
