/*
 * Serves a group's users field in the GraphQL schema from the process engine's identity service.
 */
package com.vp.vpserver.server.workflow.graphql;

import com.coxautodev.graphql.tools.GraphQLResolver;

import java.util.List;

import org.camunda.bpm.engine.identity.Group;
import org.camunda.bpm.engine.identity.User;

import app.workflow.blueprint.ProcessEngineHelper;

/**
 * The members of a group.
 */
public class GroupResolver implements GraphQLResolver<Group> {

	public List<User> users(Group group) {
		// Matched on the group's id; a group with no members gives an empty list.
		return ProcessEngineHelper.getProcessEngine().getIdentityService().createUserQuery().memberOfGroup(group.getId())
				.list();
	}
}
