/*
 * Detached criteria on Saml2IdP that carry the same property expressions as Saml2IdPCriteria but
 * attach them to a Hibernate DetachedCriteria, so the query can be built before a session exists.
 * Both constructors set up the same expressions, so a property added to one has to be added to the
 * other.
 */
package com.vp.vpserver.server.model;

import org.hibernate.criterion.DetachedCriteria;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMDetachedCriteria;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.StringExpression;

import app.project.InstanceConfig;

/**
 * Built without a session and bound to one only in uniqueSaml2IdP or listSaml2IdP.
 * Limited to the organization that is current when it is built.
 */
public class Saml2IdPDetachedCriteria extends AbstractORMDetachedCriteria {

	public final IntegerExpression Id;
	public final IntegerExpression orgId;
	public final StringExpression name;
	public final BooleanExpression active;
	public final StringExpression ssoUrl;
	public final StringExpression baseUrl;
	public final StringExpression entityIdSuffix;
	public final StringExpression certificate;

	public Saml2IdPDetachedCriteria() {
		super(Saml2IdP.class, Saml2IdPCriteria.class);
		Id = new IntegerExpression("Id", this.getDetachedCriteria());
		// Expressions are given getDetachedCriteria(), not this, so their restrictions land on the
		// wrapped DetachedCriteria.
		orgId = new IntegerExpression("orgId", this.getDetachedCriteria());
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		name = new StringExpression("name", this.getDetachedCriteria());
		active = new BooleanExpression("active", this.getDetachedCriteria());
		ssoUrl = new StringExpression("ssoUrl", this.getDetachedCriteria());
		baseUrl = new StringExpression("baseUrl", this.getDetachedCriteria());
		entityIdSuffix = new StringExpression("entityIdSuffix", this.getDetachedCriteria());
		certificate = new StringExpression("certificate", this.getDetachedCriteria());
	}

	public Saml2IdPDetachedCriteria(DetachedCriteria aDetachedCriteria) {
		// Wraps a DetachedCriteria built elsewhere and adds the organization restriction to it as
		// well, narrowing whatever restrictions it already holds.
		super(aDetachedCriteria, Saml2IdPCriteria.class);
		Id = new IntegerExpression("Id", this.getDetachedCriteria());
		orgId = new IntegerExpression("orgId", this.getDetachedCriteria());
		orgId.eq(InstanceConfig.getCurrentOrganizationId());
		name = new StringExpression("name", this.getDetachedCriteria());
		active = new BooleanExpression("active", this.getDetachedCriteria());
		ssoUrl = new StringExpression("ssoUrl", this.getDetachedCriteria());
		baseUrl = new StringExpression("baseUrl", this.getDetachedCriteria());
		entityIdSuffix = new StringExpression("entityIdSuffix", this.getDetachedCriteria());
		certificate = new StringExpression("certificate", this.getDetachedCriteria());
	}

	/**
	 * Each call builds a new executable criteria on the given session, so one instance can be run
	 * on several sessions.
	 */
	public Saml2IdP uniqueSaml2IdP(PersistentSession session) {
		return (Saml2IdP) super.createExecutableCriteria(session).uniqueResult();
	}

	public Saml2IdP[] listSaml2IdP(PersistentSession session) {
		// An empty result gives a zero-length array.
		java.util.List list = super.createExecutableCriteria(session).list();
		return (Saml2IdP[]) list.toArray(new Saml2IdP[list.size()]);
	}
}
