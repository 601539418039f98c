package app.workflow.identity;

import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserGroup;
import com.vp.vpserver.server.model.VPUserGroupCriteria;
import com.vp.vpserver.server.model.VPUserInfo;
import com.vp.vpserver.server.model.VPUserInfoCriteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.camunda.bpm.engine.BadUserRequestException;
import org.camunda.bpm.engine.ProcessEngineException;
import org.camunda.bpm.engine.identity.Group;
import org.camunda.bpm.engine.identity.GroupQuery;
import org.camunda.bpm.engine.identity.NativeUserQuery;
import org.camunda.bpm.engine.identity.Tenant;
import org.camunda.bpm.engine.identity.TenantQuery;
import org.camunda.bpm.engine.identity.User;
import org.camunda.bpm.engine.identity.UserQuery;
import org.camunda.bpm.engine.impl.Direction;
import org.camunda.bpm.engine.impl.GroupQueryImpl;
import org.camunda.bpm.engine.impl.GroupQueryProperty;
import org.camunda.bpm.engine.impl.Page;
import org.camunda.bpm.engine.impl.QueryOrderingProperty;
import org.camunda.bpm.engine.impl.TenantQueryImpl;
import org.camunda.bpm.engine.impl.TenantQueryProperty;
import org.camunda.bpm.engine.impl.UserQueryImpl;
import org.camunda.bpm.engine.impl.UserQueryProperty;
import org.camunda.bpm.engine.impl.cfg.AbstractProcessEnginePlugin;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.context.Context;
import org.camunda.bpm.engine.impl.identity.ReadOnlyIdentityProvider;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.interceptor.Session;
import org.camunda.bpm.engine.impl.interceptor.SessionFactory;
import org.camunda.bpm.engine.impl.persistence.entity.GroupEntity;
import org.camunda.bpm.engine.impl.persistence.entity.TenantEntity;
import org.camunda.bpm.engine.impl.persistence.entity.UserEntity;
import org.camunda.bpm.engine.query.QueryProperty;
import org.orm.PersistentException;

import app.project.InstanceConfig;

/**
 * Makes the members, groups and organization of the current organization the users, groups and
 * tenant of the process engine, read only. A user's id is the member's userInfoId and its first
 * name the member's name; a group's id is its userGroupId; the tenant's id is the organization
 * id. These are the ids AuthorizationFilter and WorkflowGraphQLResource authenticate with.
 * System users and deleted groups are left out. Sign-in goes through the server's own login, so
 * the engine never accepts a password.
 */
public class WorkflowIdentityPlugin extends AbstractProcessEnginePlugin {

	@Override
	public void preInit(ProcessEngineConfigurationImpl configuration) {
		configuration.setIdentityProviderSessionFactory(new ProviderFactory());
	}

	static class ProviderFactory implements SessionFactory {

		@Override
		public Class<?> getSessionType() {
			return ReadOnlyIdentityProvider.class;
		}

		@Override
		public Session openSession() {
			return new Provider();
		}
	}

	static class Provider implements ReadOnlyIdentityProvider {

		@Override
		public User findUserById(String userId) {
			List<User> users = new Users().userId(userId).find();
			return users.isEmpty() ? null : users.get(0);
		}

		@Override
		public UserQuery createUserQuery() {
			return new Users(Context.getProcessEngineConfiguration().getCommandExecutorTxRequired());
		}

		@Override
		public UserQuery createUserQuery(CommandContext commandContext) {
			return new Users();
		}

		@Override
		public NativeUserQuery createNativeUserQuery() {
			throw new BadUserRequestException("Native user queries are not supported by the workflow identity");
		}

		@Override
		public boolean checkPassword(String userId, String password) {
			return false;
		}

		@Override
		public Group findGroupById(String groupId) {
			List<Group> groups = new Groups().groupId(groupId).find();
			return groups.isEmpty() ? null : groups.get(0);
		}

		@Override
		public GroupQuery createGroupQuery() {
			return new Groups(Context.getProcessEngineConfiguration().getCommandExecutorTxRequired());
		}

		@Override
		public GroupQuery createGroupQuery(CommandContext commandContext) {
			return new Groups();
		}

		@Override
		public Tenant findTenantById(String tenantId) {
			List<Tenant> tenants = new Tenants().tenantId(tenantId).find();
			return tenants.isEmpty() ? null : tenants.get(0);
		}

		@Override
		public TenantQuery createTenantQuery() {
			return new Tenants(Context.getProcessEngineConfiguration().getCommandExecutorTxRequired());
		}

		@Override
		public TenantQuery createTenantQuery(CommandContext commandContext) {
			return new Tenants();
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	}

	static class Users extends UserQueryImpl {
		private static final long serialVersionUID = 1L;

		Users() {
		}

		Users(org.camunda.bpm.engine.impl.interceptor.CommandExecutor executor) {
			super(executor);
		}

		@Override
		public Users userId(String id) {
			super.userId(id);
			return this;
		}

		@Override
		public long executeCount(CommandContext commandContext) {
			return find().size();
		}

		@Override
		public List<User> executeList(CommandContext commandContext, Page page) {
			return page(find(), page);
		}

		/**
		 * The members matching the query, ordered as asked. The first and last name filters use
		 * SQL like patterns as the engine's own queries do; members have no last name, so a last
		 * name filter matches none.
		 */
		List<User> find() {
			if (lastName != null || lastNameLike != null || !isCurrentTenant(tenantId)) {
				return new ArrayList<User>();
			}
			try {
				VPUserCriteria criteria = new VPUserCriteria();
				criteria.SystemUser.eq(false);
				VPUserInfoCriteria info = criteria.createInfoCriteria();
				if (id != null) {
					info.userInfoId.eq(toInt(id));
				}
				if (ids != null) {
					info.userInfoId.in(toInts(ids));
				}
				if (firstName != null) {
					info.name.eq(firstName);
				}
				if (firstNameLike != null) {
					info.name.like(firstNameLike);
				}
				if (email != null) {
					info.email.eq(email);
				}
				if (emailLike != null) {
					info.email.like(emailLike);
				}
				if (groupId != null) {
					criteria.createGroupsCriteria().userGroupId.eq(toInt(groupId));
				}
				List<User> users = new ArrayList<User>();
				for (VPUser user : criteria.listVPUser()) {
					users.add(toUser(user.getInfo()));
				}
				sort(users, getOrderingProperties(), property -> {
					if (UserQueryProperty.FIRST_NAME.equals(property)) {
						return User::getFirstName;
					} else if (UserQueryProperty.LAST_NAME.equals(property)) {
						return User::getLastName;
					} else if (UserQueryProperty.EMAIL.equals(property)) {
						return User::getEmail;
					}
					return User::getId;
				});
				return users;
			} catch (PersistentException e) {
				throw new ProcessEngineException("Cannot read the members", e);
			}
		}
	}

	static class Groups extends GroupQueryImpl {
		private static final long serialVersionUID = 1L;

		Groups() {
		}

		Groups(org.camunda.bpm.engine.impl.interceptor.CommandExecutor executor) {
			super(executor);
		}

		@Override
		public Groups groupId(String id) {
			super.groupId(id);
			return this;
		}

		@Override
		public long executeCount(CommandContext commandContext) {
			return find().size();
		}

		@Override
		public List<Group> executeList(CommandContext commandContext, Page page) {
			return page(find(), page);
		}

		/**
		 * The groups matching the query, ordered as asked. Groups have no type, so a type filter
		 * matches none.
		 */
		List<Group> find() {
			if (type != null || !isCurrentTenant(tenantId)) {
				return new ArrayList<Group>();
			}
			try {
				VPUserGroupCriteria criteria = new VPUserGroupCriteria();
				criteria.Deleted.eq(false);
				if (id != null) {
					criteria.userGroupId.eq(toInt(id));
				}
				if (ids != null) {
					criteria.userGroupId.in(toInts(ids));
				}
				if (name != null) {
					criteria.Name.eq(name);
				}
				if (nameLike != null) {
					criteria.Name.like(nameLike);
				}
				if (userId != null) {
					criteria.createUsersCriteria().createInfoCriteria().userInfoId.eq(toInt(userId));
				}
				List<Group> groups = new ArrayList<Group>();
				for (VPUserGroup group : criteria.listVPUserGroup()) {
					GroupEntity entity = new GroupEntity(String.valueOf(group.getUserGroupId()));
					entity.setName(group.getName());
					groups.add(entity);
				}
				sort(groups, getOrderingProperties(), property -> {
					if (GroupQueryProperty.NAME.equals(property)) {
						return Group::getName;
					} else if (GroupQueryProperty.TYPE.equals(property)) {
						return Group::getType;
					}
					return Group::getId;
				});
				return groups;
			} catch (PersistentException e) {
				throw new ProcessEngineException("Cannot read the groups", e);
			}
		}
	}

	static class Tenants extends TenantQueryImpl {
		private static final long serialVersionUID = 1L;

		Tenants() {
		}

		Tenants(org.camunda.bpm.engine.impl.interceptor.CommandExecutor executor) {
			super(executor);
		}

		@Override
		public Tenants tenantId(String id) {
			super.tenantId(id);
			return this;
		}

		@Override
		public long executeCount(CommandContext commandContext) {
			return find().size();
		}

		@Override
		public List<Tenant> executeList(CommandContext commandContext, Page page) {
			return page(find(), page);
		}

		/**
		 * The current organization when it matches the query: a user or group filter needs the
		 * user or group to be in it.
		 */
		List<Tenant> find() {
			List<Tenant> tenants = new ArrayList<Tenant>();
			String current = String.valueOf(InstanceConfig.getCurrentOrganizationId());
			if ((id != null && !id.equals(current)) || (ids != null && !java.util.Arrays.asList(ids).contains(current))) {
				return tenants;
			}
			VPOrganization organization = InstanceConfig.getCurrentOrganization();
			String organizationName = organization == null ? null : organization.getName();
			if (name != null && !name.equals(organizationName)) {
				return tenants;
			}
			if (nameLike != null && (organizationName == null || !organizationName.matches(likeToRegex(nameLike)))) {
				return tenants;
			}
			if (userId != null && new Users().userId(userId).find().isEmpty()) {
				// a user who is not a member may still belong through one of the groups asked for
				if (!isIncludingGroups() || groupId == null) {
					return tenants;
				}
			}
			if (groupId != null && new Groups().groupId(groupId).find().isEmpty()) {
				return tenants;
			}
			TenantEntity tenant = new TenantEntity(current);
			tenant.setName(organizationName);
			tenants.add(tenant);
			return tenants;
		}
	}

	// --- helpers ---

	static boolean isCurrentTenant(String tenantId) {
		return tenantId == null || tenantId.equals(String.valueOf(InstanceConfig.getCurrentOrganizationId()));
	}

	static User toUser(VPUserInfo info) {
		UserEntity user = new UserEntity(String.valueOf(info.getUserInfoId()));
		user.setFirstName(info.getName());
		user.setEmail(info.getEmail());
		return user;
	}

	/**
	 * A non-numeric id matches no member or group, so it becomes an id none has.
	 */
	static int toInt(String id) {
		try {
			return Integer.parseInt(id.trim());
		} catch (NumberFormatException e) {
			return Integer.MIN_VALUE;
		}
	}

	static int[] toInts(String[] ids) {
		int[] result = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			result[i] = toInt(ids[i]);
		}
		return result;
	}

	/**
	 * Sorts by the query's ordering properties in turn; nulls come first.
	 */
	static <T> void sort(List<T> items, List<QueryOrderingProperty> ordering,
			Function<QueryProperty, Function<T, String>> keyOf) {
		Comparator<T> comparator = null;
		for (QueryOrderingProperty order : ordering) {
			Comparator<T> next = Comparator.comparing(keyOf.apply(order.getQueryProperty()),
					Comparator.nullsFirst(Comparator.<String>naturalOrder()));
			if (order.getDirection() == Direction.DESCENDING) {
				next = next.reversed();
			}
			comparator = comparator == null ? next : comparator.thenComparing(next);
		}
		if (comparator != null) {
			Collections.sort(items, comparator);
		}
	}

	static <T> List<T> page(List<T> items, Page page) {
		if (page == null) {
			return items;
		}
		int from = Math.min(Math.max(page.getFirstResult(), 0), items.size());
		int to = (int) Math.min((long) from + Math.max(page.getMaxResults(), 0), items.size());
		return new ArrayList<T>(items.subList(from, to));
	}

	/**
	 * An SQL like pattern as a regular expression: % any text, _ one character.
	 */
	static String likeToRegex(String like) {
		StringBuilder regex = new StringBuilder();
		for (char c : like.toCharArray()) {
			if (c == '%') {
				regex.append(".*");
			} else if (c == '_') {
				regex.append('.');
			} else {
				regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
			}
		}
		return regex.toString();
	}
}
