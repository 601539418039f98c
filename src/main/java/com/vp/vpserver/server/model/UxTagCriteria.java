/*
 * Queries tags of the current organization, with one expression for each UxTag property whose type
 * matches the Java type, such as BooleanExpression for inactive and LongExpression for modifiedAt.
 * UxTagDAO.loadByTagId builds one with the no-argument constructor, adds tagId.eq and calls
 * uniqueUxTag.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.LongExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Criteria on UxTag, limited to the current organization.
 */
public class UxTagCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression tagId;
	public final StringExpression twProjectId;
	public final StringExpression name;
	public final StringExpression description;
	public final StringExpression fgColor;
	public final StringExpression bgColor;
	public final BooleanExpression inactive;
	public final StringExpression vpId;
	public final StringExpression baggageId;
	public final LongExpression modifiedAt;
	public final IntegerExpression orgId;

	public UxTagCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		tagId = new IntegerExpression("tagId", this);
		twProjectId = new StringExpression("twProjectId", this);
		name = new StringExpression("name", this);
		description = new StringExpression("description", this);
		fgColor = new StringExpression("fgColor", this);
		bgColor = new StringExpression("bgColor", this);
		inactive = new BooleanExpression("inactive", this);
		vpId = new StringExpression("vpId", this);
		baggageId = new StringExpression("baggageId", this);
		modifiedAt = new LongExpression("modifiedAt", this);
		orgId = new IntegerExpression("orgId", this);
		// Restricts by organization before any caller condition. For example, loadByTagId with
		// tagId 5 matches only the current organization's tag 5, even when other organizations
		// also have a tag 5.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
	}

	public UxTagCriteria(PersistentSession session) {
		this(session.createCriteria(UxTag.class));
	}

	public UxTagCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public UxTag uniqueUxTag() {
		return (UxTag) super.uniqueResult();
	}

	public UxTag[] listUxTag() {
		java.util.List list = super.list();
		return (UxTag[]) list.toArray(new UxTag[list.size()]);
	}
}
