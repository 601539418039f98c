/*
 * Builds criteria queries over TWProjectFolder on Id, Name, orgId and parentId, then runs them
 * through uniqueTWProjectFolder or listTWProjectFolder.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Criteria on TWProjectFolder, limited to the current organization. parentId compares the id of
 * the parent folder.
 */
public class TWProjectFolderCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final StringExpression Name;
	public final IntegerExpression orgId;
	public final IntegerExpression parentId;

	public TWProjectFolderCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		Name = new StringExpression("Name", this);
		orgId = new IntegerExpression("orgId", this);
		// Applied in the main constructor, so the session-based constructors also get the
		// organization filter and no folder of another organization is returned.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		// Compares parent.Id, so root folders, which have no parent, never match any value given
		// to it.
		parentId = new IntegerExpression("parent.Id", this);
	}

	public TWProjectFolderCriteria(PersistentSession session) {
		this(session.createCriteria(TWProjectFolder.class));
	}

	public TWProjectFolderCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public TWProjectFolder uniqueTWProjectFolder() {
		return (TWProjectFolder) super.uniqueResult();
	}

	/**
	 * An empty result gives a zero-length array.
	 */
	public TWProjectFolder[] listTWProjectFolder() {
		java.util.List list = super.list();
		return (TWProjectFolder[]) list.toArray(new TWProjectFolder[list.size()]);
	}
}
