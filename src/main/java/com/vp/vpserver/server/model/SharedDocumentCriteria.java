package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Criteria on SharedDocument, limited to the current organization.
 */
public class SharedDocumentCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression diagramId;
	// type is a char property: eq takes the Character as it is (the ORM stand-in has no
	// character expression, and StringExpression adds nothing but like/ilike to eq).
	public final StringExpression type;
	public final IntegerExpression sharedFromUserInfoId;
	public final IntegerExpression orgId;

	public SharedDocumentCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		diagramId = new IntegerExpression("diagramId", this);
		type = new StringExpression("type", this);
		sharedFromUserInfoId = new IntegerExpression("sharedFromUserInfoId", this);
		orgId = new IntegerExpression("orgId", this);
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
	}

	public SharedDocumentCriteria(PersistentSession session) {
		this(session.createCriteria(SharedDocument.class));
	}

	public SharedDocumentCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public SharedDocument uniqueSharedDocument() {
		return (SharedDocument) super.uniqueResult();
	}

	public SharedDocument[] listSharedDocument() {
		java.util.List list = super.list();
		return (SharedDocument[]) list.toArray(new SharedDocument[list.size()]);
	}
}
