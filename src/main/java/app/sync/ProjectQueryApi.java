/*
 * Serves the UeXceler lists to GraphQL clients in two kinds of resolver. The top-level "all…"
 * queries turn the twProjectId into a TWProject through findProject, which ProjectDataApi shares.
 * They then build one criteria query on that project's id, adding a lower bound on modifiedAt when
 * "from" is given. The resolvers marked @GraphQLContext take no project at all: they run once for
 * each parent object that GraphQL has already resolved, such as a release, a sprint or a sprint
 * team, and list that parent's children. No resolver keeps state between calls, so any of them may
 * run alone or in any order.
 */
package app.sync;

import com.vp.vpserver.server.model.ScCard;
import com.vp.vpserver.server.model.ScCardCriteria;
import com.vp.vpserver.server.model.ScRelease;
import com.vp.vpserver.server.model.ScReleaseCriteria;
import com.vp.vpserver.server.model.ScSprintTeam;
import com.vp.vpserver.server.model.ScSprintTeamCriteria;
import com.vp.vpserver.server.model.ScSprintTeamMember;
import com.vp.vpserver.server.model.ScSprintTeamMemberCriteria;
import com.vp.vpserver.server.model.ScTeam;
import com.vp.vpserver.server.model.ScTeamCriteria;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.UxSprint;
import com.vp.vpserver.server.model.UxSprintCriteria;
import com.vp.vpserver.server.model.UxTag;
import com.vp.vpserver.server.model.UxTagCriteria;
import com.vp.vpserver.server.model.UxUserStory;
import com.vp.vpserver.server.model.UxUserStoryConfirmation;
import com.vp.vpserver.server.model.UxUserStoryConfirmationCriteria;
import com.vp.vpserver.server.model.UxUserStoryConversation;
import com.vp.vpserver.server.model.UxUserStoryConversationCriteria;
import com.vp.vpserver.server.model.UxUserStoryCriteria;
import com.vp.vpserver.server.model.UxUserStoryStatus;
import com.vp.vpserver.server.model.UxUserStoryStatusCriteria;

import io.leangen.graphql.annotations.GraphQLArgument;
import io.leangen.graphql.annotations.GraphQLContext;
import io.leangen.graphql.annotations.GraphQLQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.orm.PersistentException;

import app.repository.ProjectHandle;
import app.repository.ProjectService;

/**
 * The GraphQL queries of a project's UeXceler data: cards, releases, teams, user stories with
 * their conversations and confirmations, tags, statuses, sprints and sprint teams. Each query takes
 * the project's twProjectId and, where the data keeps a modification time, an optional "from"
 * that leaves out what was modified before it. An unknown project gives empty lists.
 */
public class ProjectQueryApi {

	/**
	 * The "from" bound uses ge, so it is inclusive: a client that passes the modification time of
	 * its last read gets the records modified at exactly that time again. With from null, every
	 * card of the project is returned.
	 */
	@GraphQLQuery(name = "allScCards")
	public List<ScCard> allScCards(@GraphQLArgument(name = "twProjectId") String twProjectId,
			@GraphQLArgument(name = "from") Long from) throws PersistentException {
		TWProject project = findProject(twProjectId);
		if (project == null) {
			return new ArrayList<ScCard>();
		}
		ScCardCriteria criteria = new ScCardCriteria();
		// The Sc queries match on project.getProjectId(), while the Ux queries further down match
		// on project.getTwId(). A new query must use the id that its own table keeps.
		criteria.projectId.eq(project.getProjectId());
		if (from != null) {
			criteria.modifiedAt.ge(from);
		}
		// Arrays.asList gives a fixed-size list backed by the array that the criteria returns.
		// Callers can read it but not add or remove items, and an empty result gives an empty
		// list.
		return Arrays.asList(criteria.listScCard());
	}

	/** The cards whose parent is the card. */
	@GraphQLQuery(name = "childCards")
	public List<ScCard> childCards(@GraphQLContext ScCard card) {
		// Reads the card's own childCards collection instead of running a query. Neither "from"
		// nor a project check applies, so every child linked to the card is listed.
		return Arrays.asList(card.childCards.toArray());
	}

	@GraphQLQuery(name = "allScReleases")
	public List<ScRelease> allScReleases(@GraphQLArgument(name = "twProjectId") String twProjectId,
			@GraphQLArgument(name = "from") Long from) throws PersistentException {
		TWProject project = findProject(twProjectId);
		if (project == null) {
			return new ArrayList<ScRelease>();
		}
		ScReleaseCriteria criteria = new ScReleaseCriteria();
		criteria.projectId.eq(project.getProjectId());
		if (from != null) {
			criteria.modifiedAt.ge(from);
		}
		return Arrays.asList(criteria.listScRelease());
	}

	/** The cards in the release. */
	@GraphQLQuery(name = "cards")
	public List<ScCard> cards(@GraphQLContext ScRelease release) throws PersistentException {
		ScCardCriteria criteria = new ScCardCriteria();
		// Filters on the release id alone: all cards of the release are listed, with no "from"
		// bound.
		criteria.releaseId.eq(release.getId());
		return Arrays.asList(criteria.listScCard());
	}

	/** The user stories in the release; stories flagged as deleted are left out. */
	@GraphQLQuery(name = "userStories")
	public List<UxUserStory> userStories(@GraphQLContext ScRelease release) throws PersistentException {
		UxUserStoryCriteria criteria = new UxUserStoryCriteria();
		// The same deleted filter appears in allUxUserStories, so a story hidden there is hidden
		// under its release as well.
		criteria.deleted.eq(false);
		criteria.releaseId.eq(release.getId());
		return Arrays.asList(criteria.listUxUserStory());
	}

	/**
	 * Same pattern as allScCards, matching getProjectId and an inclusive "from".
	 */
	@GraphQLQuery(name = "allScTeams")
	public List<ScTeam> allScTeams(@GraphQLArgument(name = "twProjectId") String twProjectId,
			@GraphQLArgument(name = "from") Long from) throws PersistentException {
		TWProject project = findProject(twProjectId);
		if (project == null) {
			return new ArrayList<ScTeam>();
		}
		ScTeamCriteria criteria = new ScTeamCriteria();
		criteria.projectId.eq(project.getProjectId());
		if (from != null) {
			criteria.modifiedAt.ge(from);
		}
		return Arrays.asList(criteria.listScTeam());
	}

	/** Stories flagged as deleted are left out. */
	@GraphQLQuery(name = "allUxUserStories")
	public List<UxUserStory> allUxUserStories(@GraphQLArgument(name = "twProjectId") String twProjectId,
			@GraphQLArgument(name = "from") Long from) throws PersistentException {
		TWProject project = findProject(twProjectId);
		if (project == null) {
			return new ArrayList<UxUserStory>();
		}
		UxUserStoryCriteria criteria = new UxUserStoryCriteria();
		criteria.deleted.eq(false);
		// User stories match on getTwId, not on getProjectId like the Sc lists above.
		criteria.twProjectId.eq(project.getTwId());
		if (from != null) {
			criteria.modifiedAt.ge(from);
		}
		return Arrays.asList(criteria.listUxUserStory());
	}

	@GraphQLQuery(name = "allUxTags")
	public List<UxTag> allUxTags(@GraphQLArgument(name = "twProjectId") String twProjectId,
			@GraphQLArgument(name = "from") Long from) throws PersistentException {
		// Tags follow the story pattern: matched on getTwId, with an inclusive "from" when one is
		// given.
		TWProject project = findProject(twProjectId);
		if (project == null) {
			return new ArrayList<UxTag>();
		}
		UxTagCriteria criteria = new UxTagCriteria();
		criteria.twProjectId.eq(project.getTwId());
		if (from != null) {
			criteria.modifiedAt.ge(from);
		}
		return Arrays.asList(criteria.listUxTag());
	}

	@GraphQLQuery(name = "allUxUserStoryStatus")
	public List<UxUserStoryStatus> allUxUserStoryStatus(@GraphQLArgument(name = "twProjectId") String twProjectId,
			@GraphQLArgument(name = "from") Long from) throws PersistentException {
		// Statuses are matched the same way as tags.
		TWProject project = findProject(twProjectId);
		if (project == null) {
			return new ArrayList<UxUserStoryStatus>();
		}
		UxUserStoryStatusCriteria criteria = new UxUserStoryStatusCriteria();
		criteria.twProjectId.eq(project.getTwId());
		if (from != null) {
			criteria.modifiedAt.ge(from);
		}
		return Arrays.asList(criteria.listUxUserStoryStatus());
	}

	/** The project's sprints; "from" is not applied. */
	@GraphQLQuery(name = "allUxSprints")
	public List<UxSprint> allUxSprints(@GraphQLArgument(name = "twProjectId") String twProjectId,
			@GraphQLArgument(name = "from") Long from) throws PersistentException {
		TWProject project = findProject(twProjectId);
		if (project == null) {
			return new ArrayList<UxSprint>();
		}
		UxSprintCriteria criteria = new UxSprintCriteria();
		// Only the project id is matched here, so every sprint of the project comes back on each
		// call.
		criteria.twProjectId.eq(project.getTwId());
		return Arrays.asList(criteria.listUxSprint());
	}

	/** The teams taking part in the sprint. */
	@GraphQLQuery(name = "sprintTeams")
	public List<ScSprintTeam> sprintTeams(@GraphQLContext UxSprint sprint) throws PersistentException {
		ScSprintTeamCriteria criteria = new ScSprintTeamCriteria();
		// Runs once for each sprint in the result and lists the sprint teams that point to that
		// sprint's id.
		criteria.sprintId.eq(sprint.getId());
		return Arrays.asList(criteria.listScSprintTeam());
	}

	/** The members of the sprint team. */
	@GraphQLQuery(name = "sprintTeamMembers")
	public List<ScSprintTeamMember> sprintTeamMembers(@GraphQLContext ScSprintTeam sprintTeam) throws PersistentException {
		// Runs once for each sprint team and lists the members that point to that team's id.
		ScSprintTeamMemberCriteria criteria = new ScSprintTeamMemberCriteria();
		criteria.sprintTeamId.eq(sprintTeam.getId());
		return Arrays.asList(criteria.listScSprintTeamMember());
	}

	/** The sprint teams of the project's sprints; "from" is not applied. */
	@GraphQLQuery(name = "allScSprintTeams")
	public List<ScSprintTeam> allScSprintTeams(@GraphQLArgument(name = "twProjectId") String twProjectId,
			@GraphQLArgument(name = "from") Long from) throws PersistentException {
		TWProject project = findProject(twProjectId);
		if (project == null) {
			return new ArrayList<ScSprintTeam>();
		}
		ScSprintTeamCriteria criteria = new ScSprintTeamCriteria();
		// The sprint team is tied to the project through its sprint, so the criteria joins the
		// sprint and compares that sprint's twProjectId.
		criteria.createSprintCriteria().twProjectId.eq(project.getTwId());
		return Arrays.asList(criteria.listScSprintTeam());
	}

	/** The members of the project's sprint teams; "from" is not applied. */
	@GraphQLQuery(name = "allScSprintTeamMembers")
	public List<ScSprintTeamMember> allScSprintTeamMembers(@GraphQLArgument(name = "twProjectId") String twProjectId,
			@GraphQLArgument(name = "from") Long from) throws PersistentException {
		TWProject project = findProject(twProjectId);
		if (project == null) {
			return new ArrayList<ScSprintTeamMember>();
		}
		ScSprintTeamMemberCriteria criteria = new ScSprintTeamMemberCriteria();
		// Members are two joins away from the project: member to sprint team, then sprint team to
		// sprint. Only the sprint's twProjectId is compared.
		criteria.createSprintTeamCriteria().createSprintCriteria().twProjectId.eq(project.getTwId());
		return Arrays.asList(criteria.listScSprintTeamMember());
	}

	/** The conversations of the project's user stories; "from" is not applied. */
	@GraphQLQuery(name = "allUxUserStoryConversations")
	public List<UxUserStoryConversation> allUxUserStoryConversations(
			@GraphQLArgument(name = "twProjectId") String twProjectId, @GraphQLArgument(name = "from") Long from)
			throws PersistentException {
		TWProject project = findProject(twProjectId);
		if (project == null) {
			return new ArrayList<UxUserStoryConversation>();
		}
		UxUserStoryConversationCriteria criteria = new UxUserStoryConversationCriteria();
		// Conversations are reached through their user story's twProjectId. No deleted filter is
		// set on the story criteria, so conversations of stories flagged as deleted are listed
		// too.
		criteria.createUserStoryCriteria().twProjectId.eq(project.getTwId());
		return Arrays.asList(criteria.listUxUserStoryConversation());
	}

	/** The confirmations of the project's user stories; "from" is not applied. */
	@GraphQLQuery(name = "allUxUserStoryConfirmations")
	public List<UxUserStoryConfirmation> allUxUserStoryConfirmations(
			@GraphQLArgument(name = "twProjectId") String twProjectId, @GraphQLArgument(name = "from") Long from)
			throws PersistentException {
		TWProject project = findProject(twProjectId);
		if (project == null) {
			return new ArrayList<UxUserStoryConfirmation>();
		}
		UxUserStoryConfirmationCriteria criteria = new UxUserStoryConfirmationCriteria();
		// Confirmations are joined through their user story the same way as conversations, again
		// with no deleted filter.
		criteria.createUserStoryCriteria().twProjectId.eq(project.getTwId());
		return Arrays.asList(criteria.listUxUserStoryConfirmation());
	}

	/**
	 * The project of the twProjectId, a branch giving its project; null when there is none.
	 */
	static TWProject findProject(String twProjectId) throws PersistentException {
		// A null twProjectId returns before any lookup, and each caller then answers with an empty
		// list.
		if (twProjectId == null) {
			return null;
		}
		ProjectHandle handle = ProjectService.findProject(twProjectId, false);
		// A missing handle gives null, which callers also turn into an empty list. Otherwise
		// handle.getProject() supplies both ids that the queries filter on.
		return handle == null ? null : handle.getProject();
	}
}
