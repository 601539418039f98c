/*
 * Builds queries over task attachments; every constructor funnels into the Criteria one, which
 * restricts orgId to the current organization.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.LongExpression;

import app.project.InstanceConfig;

/**
 * Criteria on TmTaskAttachment, limited to the current organization.
 */
public class TmTaskAttachmentCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final LongExpression size;
	public final BooleanExpression deleted;
	public final IntegerExpression orgId;

	public TmTaskAttachmentCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		size = new LongExpression("size", this);
		// Matches the deleted flag, so a query can skip attachments kept as deleted rows, for
		// example with deleted.eq(false).
		deleted = new BooleanExpression("deleted", this);
		orgId = new IntegerExpression("orgId", this);
		// Read once at construction; TmTaskCriteria.createAttachmentsCriteria wraps its join in
		// this class, so joined attachments are filtered too.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
	}

	public TmTaskAttachmentCriteria(PersistentSession session) {
		this(session.createCriteria(TmTaskAttachment.class));
	}

	public TmTaskAttachmentCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public TmTaskAttachment uniqueTmTaskAttachment() {
		return (TmTaskAttachment) super.uniqueResult();
	}

	public TmTaskAttachment[] listTmTaskAttachment() {
		java.util.List list = super.list();
		// Zero-length array when nothing matches.
		return (TmTaskAttachment[]) list.toArray(new TmTaskAttachment[list.size()]);
	}
}
