/*
 * Queries use cases of the current organization by row id, project or primary actor models. Unlike
 * the scalar expressions, PrimaryActorModels is a CollectionExpression over the string set held in
 * UxUseCase.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.CollectionExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Criteria on UxUseCase, limited to the current organization.
 */
public class UxUseCaseCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final StringExpression twProjectId;
	public final IntegerExpression orgId;
	public final CollectionExpression PrimaryActorModels;

	public UxUseCaseCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		twProjectId = new StringExpression("twProjectId", this);
		orgId = new IntegerExpression("orgId", this);
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		// The property name is ORM_PrimaryActorModels, the set reached through UxUseCase's private
		// getter and setter. The string must keep the ORM_ prefix even though the field here drops
		// it.
		PrimaryActorModels = new CollectionExpression("ORM_PrimaryActorModels", this);
	}

	public UxUseCaseCriteria(PersistentSession session) {
		this(session.createCriteria(UxUseCase.class));
	}

	public UxUseCaseCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public UxUseCase uniqueUxUseCase() {
		return (UxUseCase) super.uniqueResult();
	}

	/**
	 * An empty result gives a zero-length array.
	 */
	public UxUseCase[] listUxUseCase() {
		java.util.List list = super.list();
		return (UxUseCase[]) list.toArray(new UxUseCase[list.size()]);
	}
}
