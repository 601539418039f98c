/*
 * Builds Hibernate criteria queries on Saml2IdP. All three constructors reach the one taking a
 * Criteria, which adds the organization restriction before any property expression is used.
 * Callers narrow further, for example with active, and run the query through uniqueSaml2IdP or
 * listSaml2IdP.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Criteria on Saml2IdP, limited to the current organization.
 */
public class Saml2IdPCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression orgId;
	public final StringExpression name;
	public final BooleanExpression active;
	public final StringExpression ssoUrl;
	public final StringExpression baseUrl;
	public final StringExpression entityIdSuffix;
	public final StringExpression certificate;

	public Saml2IdPCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		orgId = new IntegerExpression("orgId", this);
		// The organization id is read once, here, so the instance keeps filtering by the
		// organization that was current when it was built.
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		name = new StringExpression("name", this);
		active = new BooleanExpression("active", this);
		ssoUrl = new StringExpression("ssoUrl", this);
		baseUrl = new StringExpression("baseUrl", this);
		entityIdSuffix = new StringExpression("entityIdSuffix", this);
		certificate = new StringExpression("certificate", this);
	}

	public Saml2IdPCriteria(PersistentSession session) {
		this(session.createCriteria(Saml2IdP.class));
	}

	/**
	 * Uses the shared persistent manager's session and may throw PersistentException when no
	 * session can be obtained.
	 */
	public Saml2IdPCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	public Saml2IdP uniqueSaml2IdP() {
		return (Saml2IdP) super.uniqueResult();
	}

	public Saml2IdP[] listSaml2IdP() {
		java.util.List list = super.list();
		return (Saml2IdP[]) list.toArray(new Saml2IdP[list.size()]);
	}
}
