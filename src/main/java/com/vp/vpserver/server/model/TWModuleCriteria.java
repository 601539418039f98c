/*
 * Builds Hibernate criteria queries over TWModule: every mapped property gets a typed expression
 * field bound to this criteria, and restricting through one adds a condition to the shared
 * underlying Criteria. The no-argument constructor takes the persistent manager's session, the
 * session constructor creates a Criteria for TWModule, and both end in the Criteria constructor
 * that sets up the fields. uniqueTWModule and listTWModule then run whatever restrictions have
 * been added.
 */
package com.vp.vpserver.server.model;

import org.hibernate.Criteria;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.AbstractORMCriteria;
import org.orm.criteria.BooleanExpression;
import org.orm.criteria.IntegerExpression;
import org.orm.criteria.StringExpression;
import org.orm.criteria.TimestampExpression;

/**
 * Criteria on TWModule.
 */
public class TWModuleCriteria extends AbstractORMCriteria {

	public final IntegerExpression Id;
	public final BooleanExpression Enabled;
	public final BooleanExpression Configured;
	public final BooleanExpression Purge;
	public final BooleanExpression DefaultAuthentication;
	/**
	 * Bound to a Boolean property, so under SQL comparison rules an eq(true) or eq(false)
	 * restriction does not match rows where the column is null.
	 */
	public final BooleanExpression LdapAuthentication;
	public final StringExpression LdapHost;
	public final IntegerExpression LdapPort;
	public final StringExpression LdapBindDN;
	public final StringExpression LdapBindPassword;
	public final StringExpression LdapUsersParentEntry;
	public final StringExpression LdapActive;
	public final StringExpression LdapIsTeamworkUser;
	public final StringExpression LdapPermissions;
	public final StringExpression LdapCreateUser;
	public final StringExpression LdapUpdateUser;
	public final StringExpression LdapDeleteUser;
	public final StringExpression LdapCreateProject;
	public final StringExpression LdapUpdateProject;
	public final StringExpression LdapDeleteProject;
	public final IntegerExpression LdapRefreshPeriod;
	public final TimestampExpression LdapLastRefreshTime;

	/**
	 * Unlike TWBranchCriteria, no organization restriction is added here, so queries see every
	 * TWModule row.
	 */
	public TWModuleCriteria(Criteria criteria) {
		super(criteria);
		Id = new IntegerExpression("Id", this);
		Enabled = new BooleanExpression("Enabled", this);
		Configured = new BooleanExpression("Configured", this);
		Purge = new BooleanExpression("Purge", this);
		DefaultAuthentication = new BooleanExpression("DefaultAuthentication", this);
		LdapAuthentication = new BooleanExpression("LdapAuthentication", this);
		LdapHost = new StringExpression("LdapHost", this);
		LdapPort = new IntegerExpression("LdapPort", this);
		LdapBindDN = new StringExpression("LdapBindDN", this);
		LdapBindPassword = new StringExpression("LdapBindPassword", this);
		LdapUsersParentEntry = new StringExpression("LdapUsersParentEntry", this);
		LdapActive = new StringExpression("LdapActive", this);
		LdapIsTeamworkUser = new StringExpression("LdapIsTeamworkUser", this);
		LdapPermissions = new StringExpression("LdapPermissions", this);
		LdapCreateUser = new StringExpression("LdapCreateUser", this);
		LdapUpdateUser = new StringExpression("LdapUpdateUser", this);
		LdapDeleteUser = new StringExpression("LdapDeleteUser", this);
		LdapCreateProject = new StringExpression("LdapCreateProject", this);
		LdapUpdateProject = new StringExpression("LdapUpdateProject", this);
		LdapDeleteProject = new StringExpression("LdapDeleteProject", this);
		LdapRefreshPeriod = new IntegerExpression("LdapRefreshPeriod", this);
		LdapLastRefreshTime = new TimestampExpression("LdapLastRefreshTime", this);
	}

	public TWModuleCriteria(PersistentSession session) {
		this(session.createCriteria(TWModule.class));
	}

	public TWModuleCriteria() throws PersistentException {
		this(VPServerDesignPersistentManager.instance().getSession());
	}

	/**
	 * uniqueResult throws if several rows match and returns null when none does; with no
	 * restriction added, it succeeds only while the table holds at most one row.
	 */
	public TWModule uniqueTWModule() {
		return (TWModule) super.uniqueResult();
	}

	public TWModule[] listTWModule() {
		java.util.List list = super.list();
		// The array passed in is sized to the list, so toArray fills and returns that same
		// TWModule[] and the cast holds as long as every element is a TWModule.
		return (TWModule[]) list.toArray(new TWModule[list.size()]);
	}
}
