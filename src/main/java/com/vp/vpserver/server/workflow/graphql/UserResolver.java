/*
 * Serves a user's groups field in the GraphQL schema from the process engine's identity service.
 */
package com.vp.vpserver.server.workflow.graphql;

import com.coxautodev.graphql.tools.GraphQLResolver;

import java.util.List;

import org.camunda.bpm.engine.identity.Group;
import org.camunda.bpm.engine.identity.User;

import app.workflow.blueprint.ProcessEngineHelper;

/**
 * The groups of a user.
 */
public class UserResolver implements GraphQLResolver<User> {

	public List<Group> groups(User user) {
		// Matched on the user's id; a user in no group gives an empty list.
		return ProcessEngineHelper.getProcessEngine().getIdentityService().createGroupQuery().groupMember(user.getId())
				.list();
	}
}
