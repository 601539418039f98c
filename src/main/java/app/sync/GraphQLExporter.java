/*
 * Builds one GraphQL schema from three API singletons and uses it to write a project's data as a
 * zip stream of JSON entries. exportProject runs a fixed list of query templates in order, each
 * filtered by the project id and an optional "from" value, and stops at the first query that
 * returns errors. When a map of deleted ids is given, exportDeletedIds then asks the database
 * which of those ids still exist for the project. It records the missing ones in a final
 * ".deleted.json" entry. execute and getGraphQL expose the same engine to other callers.
 */
package app.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.vp.vpserver.server.model.ScCardCriteria;
import com.vp.vpserver.server.model.ScReleaseCriteria;
import com.vp.vpserver.server.model.ScSprintTeamCriteria;
import com.vp.vpserver.server.model.ScSprintTeamMemberCriteria;
import com.vp.vpserver.server.model.ScTeamCriteria;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TmMilestoneCriteria;
import com.vp.vpserver.server.model.TmTaskCriteria;
import com.vp.vpserver.server.model.UxSprintCriteria;
import com.vp.vpserver.server.model.UxTagCriteria;
import com.vp.vpserver.server.model.UxUserStoryConfirmationCriteria;
import com.vp.vpserver.server.model.UxUserStoryConversationCriteria;
import com.vp.vpserver.server.model.UxUserStoryCriteria;
import com.vp.vpserver.server.model.UxUserStoryStatusCriteria;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserDetachedCriteria;
import com.vp.vpserver.server.model.VPUserInfoCriteria;

import graphql.ExecutionResult;
import graphql.GraphQL;
import graphql.GraphQLError;
import graphql.schema.GraphQLSchema;

import io.leangen.graphql.GraphQLSchemaGenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.orm.PersistentException;
import org.orm.criteria.AbstractORMCriteria;

import app.command.LdapEnabledCheck;
import app.install.TeamworkServerSetup;
import app.repository.ProjectHandle;
import app.repository.ProjectService;
import app.session.SamlLoginHandler;
import core.log.Log2;

public class GraphQLExporter {
	/**
	 * Created eagerly when the class loads, so the schema is generated once and every caller
	 * shares the same engine.
	 */
	private static GraphQLExporter instance = new GraphQLExporter();
	private GraphQL graphQL;

	public static GraphQLExporter getInstance() {
		return instance;
	}

	private GraphQLExporter() {
		// The schema's operations come from the public methods of these three singletons; each
		// query template below must name an operation they provide.
		GraphQLSchema schema = new GraphQLSchemaGenerator().withOperationsFromSingleton(new UserInfoApi()).withOperationsFromSingleton(new ProjectQueryApi())
				.withOperationsFromSingleton(new ProjectDataApi()).generate();

		graphQL = GraphQL.newGraphQL(schema).build();
	}

	/**
	 * Returns true only when every query ran without errors and the zip closed cleanly; IO and
	 * persistence failures are logged and turned into false rather than thrown.
	 */
	public boolean exportProject(String twProjectId, Long from, Map<String, int[]> deletedIds, OutputStream os) {
		GraphQL graphQL = this.graphQL;

		ZipOutputStream zip = null;
		try {
			Map<String, Object> variables = new HashMap<>();
			// "from" is left out when null so the query builder gets no such argument, while
			// twProjectId is always put, even when it is null.
			if (from != null)
				variables.put("from", from);

			// @formatter:off
			String[] queries = new String[] {
				"VPUserInfo: allVPUserInfos%s {\n userInfoId,\n name,\n email,\n active,\n vpId,\n baggageId,\n modifiedAt\n}",
				"ScCard: allScCards%s {\n cardId,\n name,\n cardType,\n listIndex,\n defaultCard,\n description,\n status,\n vpId,\n baggageId,\n modifiedAt,\n sendFrom {\n  vpId\n },\n release {\n  releaseId\n },\n parent {\n  cardId\n },\n childCards {\n  cardId\n }\n}",
				"ScRelease: allScReleases%s {\n releaseId,\n name,\n listIndex,\n releaseDate,\n vpId,\n baggageId,\n modifiedAt,\n cards {\n  cardId\n },\n userStories {\n  userStoryId\n }\n}",
				"ScTeam: allScTeams%s {\n teamId,\n name,\n description,\n status,\n vpId,\n baggageId,\n modifiedAt,\n teamMembers {\n  userInfoId,\n  role\n }\n}",
				"UxUserStory: allUxUserStories%s {\n userStoryId,\n name,\n description,\n status,\n vpId,\n baggageId,\n modifiedAt,\n sprintListIndex,\n completedAt,\n userId,\n kanbanStatusListIndex,\n storyPoint,\n backlog,\n risk,\n effort,\n days,\n assigneeUserInfoId,\n spike,\n backlogListIndex,\n taskId,\n splitFromUserStoryId,\n team {\n  teamId\n },\n release {\n  releaseId\n },\n epic {\n  cardId\n },\n sprint {\n  sprintId\n },\n tags {\n  tagId\n },\n references {\n  refType,\n  name,\n  path\n },\n followers {\n  userInfoId\n }}",
				"UxTag: allUxTags%s {\n tagId,\n name,\n description,\n fgColor,\n bgColor,\n vpId,\n baggageId,\n modifiedAt,\n inactive\n}",
				"UxUserStoryStatus : allUxUserStoryStatus%s {\n statusId,\n name,\n description,\n fgColor,\n bgColor,\n vpId,\n baggageId,\n modifiedAt,\n projectListIndex,\n allConfirmationsCompleted,\n readOnlyExceptConfirmations,\n readOnly\n}",
				"UxSprint : allUxSprints%s {\n sprintId,\n name,\n startDate,\n finishDate,\n status,\n milestoneId,\n vpId,\n baggageId,\n modifiedAt,\n sprintTeams {\n  sprintTeamId\n }\n}",
				"ScSprintTeam : allScSprintTeams%s {\n sprintTeamId,\n vpId,\n baggageId,\n modifiedAt,\n processTwProjectId,\n processProcessId,\n milestoneId,\n sprintTeamMembers {\n  sprintTeamMemberId\n }, sprint {\n  sprintId\n }, team {\n  teamId\n }}",
				"ScSprintTeamMember : allScSprintTeamMembers%s {\n sprintTeamMemberId,\n vpId,\n baggageId,\n modifiedAt,\n userInfoId,\n role,\n sprintTeam {\n  sprintTeamId\n }}",
				"UxUserStoryConversation : allUxUserStoryConversations%s {\n conversationId,\n name,\n indent,\n userStoryListIndex,\n vpId,\n baggageId,\n modifiedAt,\n userStory {\n  userStoryId\n }\n}",
				"UxUserStoryConfirmation: allUxUserStoryConfirmations%s {\n confirmationId,\n name,\n confirmed,\n userStoryListIndex,\n vpId,\n baggageId,\n modifiedAt,\n userStory {\n  userStoryId\n },\n steps {\n  step,\n  expectedResult\n }\n}",
				"TmTask: allTmTasks%s {\n taskId,\n vpId,\n baggageId,\n start,\n modifiedAt,\n verifyBy,\n parentTaskId,\n status,\n milestone {\n  milestoneId,\n }\n activeStage {\n  assignTo {\n   userInfoId\n  },  subject,\n  description,\n  effort,\n  dueDate,\n  completed\n }}",
				"TmMilestone: allTmMilestones%s {\n milestoneId,\n vpId,\n baggageId,\n name,\n description,\n status,\n defaultMilestone,\n defaultTaskWorkingDays,\n defaultTaskDueDate,\n modifiedAt\n}",
			};
			//@formatter:on
			variables.put("twProjectId", twProjectId);

			// The zip wraps the caller's stream, so closing it in the finally block also closes
			// os.
			zip = new ZipOutputStream(os);
			for (String query : queries) {
				// Each template has a %s slot after the operation name; the builder is given the
				// variables map and its result is the text that runs. The alias before the colon,
				// such as "ScCard", becomes the top-level key of the result and so the zip entry
				// name, "ScCard.json".
				query = new QueryArgumentBuilder(query).addArguments(variables).build();

				// Queries run in list order, and entries already written for earlier queries stay
				// in the stream when a later one fails.
				if (!runQuery(graphQL, zip, query))
					return false;
			}
			
			// Deleted ids are checked after all queries, so ".deleted.json" is always the last
			// entry.
			if (deletedIds != null)
				exportDeletedIds(twProjectId, deletedIds, zip);

			return true;
		} catch (IOException e) {
            Log2.logException(e);
			return false;
		} catch (PersistentException e) {
            Log2.logException(e);
			return false;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					Log2.logException(e);
					// A return in finally replaces any earlier result, so a failed close turns a
					// finished export into false.
					return false;
				}
			}
		}
	}

	/**
	 * The project is looked up once here and passed to every entry, since some types filter on its
	 * internal numeric id and others on its tw id.
	 */
	private void exportDeletedIds(String twProjectId, Map<String, int[]> deletedIds, ZipOutputStream zip) throws IOException, PersistentException {
		ProjectHandle handle = ProjectService.findProject(twProjectId, false);
		TWProject project = handle.getProject(); 
		int internalProjectId = project.getProjectId();
		
		JsonObject jsonObject = new JsonObject();
		for (Entry<String, int[]> entry : deletedIds.entrySet())
			exportDeletedIdsEntry(entry.getKey(), entry.getValue(), twProjectId, project, internalProjectId, handle, jsonObject);

		// When no id turns out to be missing, no ".deleted.json" entry is written at all.
		if (jsonObject.size()>0) {
			ZipEntry zipEntry = new ZipEntry(".deleted.json");
			zip.putNextEntry(zipEntry);
			try {
				Gson gson = new GsonBuilder().create();
				OutputStreamWriter osw2 = new OutputStreamWriter(zip, "UTF-8");
				gson.toJson(jsonObject, osw2);
				// The writer is flushed but not closed, because closing it would close the zip
				// stream as well; closeEntry runs in finally so the entry is ended even if
				// serialization fails.
				osw2.flush();
			} finally {
				zip.closeEntry();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void exportDeletedIdsEntry(String type, int[] ids, String twProjectId, TWProject project, int internalProjectId, ProjectHandle handle, JsonObject jsonObject) throws PersistentException {
		AbstractORMCriteria criteria = null;
		if ("ScCard".contentEquals(type)) {
			ScCardCriteria prim = new ScCardCriteria();
			prim.projectId.eq(internalProjectId);
			prim.cardId.in(ids);
			prim.setProjection(Projections.property("cardId"));
			criteria = prim;
		} else if ("ScRelease".contentEquals(type)) {
			ScReleaseCriteria prim = new ScReleaseCriteria();
			prim.projectId.eq(internalProjectId);
			prim.releaseId.in(ids);
			prim.setProjection(Projections.property("releaseId"));
			criteria = prim;
		} else if ("ScTeam".contentEquals(type)) {
			ScTeamCriteria prim = new ScTeamCriteria();
			prim.projectId.eq(internalProjectId);
			prim.teamId.in(ids);
			prim.setProjection(Projections.property("teamId"));
			criteria = prim;
		} else if ("UxUserStory".contentEquals(type)) {
			UxUserStoryCriteria prim = new UxUserStoryCriteria();
			// Stories with the deleted flag set are not matched, so they are reported as missing
			// along with rows that are gone.
			prim.deleted.eq(false);
			prim.twProjectId.eq(project.getTwId());
			prim.userStoryId.in(ids);
			prim.setProjection(Projections.property("userStoryId"));
			criteria = prim;
		} else if ("UxTag".contentEquals(type)) {
			UxTagCriteria prim = new UxTagCriteria();
			prim.twProjectId.eq(project.getTwId());
			prim.tagId.in(ids);
			prim.setProjection(Projections.property("tagId"));
			criteria = prim;
		} else if ("UxUserStoryStatus".contentEquals(type)) {
			UxUserStoryStatusCriteria prim = new UxUserStoryStatusCriteria();
			prim.twProjectId.eq(project.getTwId());

			// Status ids are narrowed to short for this column; the cast keeps the low 16 bits, so
			// 70000 becomes 4464.
			short[] ids2 = new short[ids.length];
			for (int i = 0; i < ids2.length; ++i)
				ids2[i] = (short) ids[i];
			prim.statusId.in(ids2);
			prim.setProjection(Projections.property("statusId"));
			criteria = prim;
		} else if ("UxSprint".contentEquals(type)) {
			UxSprintCriteria prim = new UxSprintCriteria();
			prim.twProjectId.eq(project.getTwId());
			prim.sprintId.in(ids);
			prim.setProjection(Projections.property("sprintId"));
			criteria = prim;
		} else if ("ScSprintTeam".contentEquals(type)) {
			ScSprintTeamCriteria prim = new ScSprintTeamCriteria();
			// Sprint teams carry no project column of their own here, so the project filter goes
			// through a join to the parent sprint; the branches for members, conversations,
			// confirmations and tasks do the same through their own parent.
			UxSprintCriteria positiveCriteria = prim.createSprintCriteria();
			positiveCriteria.twProjectId.eq(project.getTwId());
			prim.sprintTeamId.in(ids);
			prim.setProjection(Projections.property("sprintTeamId"));
			criteria = prim;
		} else if ("ScSprintTeamMember".contentEquals(type)) {
			ScSprintTeamMemberCriteria prim = new ScSprintTeamMemberCriteria();
			UxSprintCriteria positiveCriteria = prim.createSprintTeamCriteria().createSprintCriteria();
			positiveCriteria.twProjectId.eq(project.getTwId());
			prim.sprintTeamMemberId.in(ids);
			prim.setProjection(Projections.property("sprintTeamMemberId"));
			criteria = prim;
		} else if ("UxUserStoryConversation".contentEquals(type)) {
			UxUserStoryConversationCriteria prim = new UxUserStoryConversationCriteria();
			UxUserStoryCriteria positiveCriteria = prim.createUserStoryCriteria();
			positiveCriteria.twProjectId.eq(project.getTwId());
			prim.conversationId.in(ids);
			prim.setProjection(Projections.property("conversationId"));
			criteria = prim;
		} else if ("UxUserStoryConfirmation".contentEquals(type)) {
			UxUserStoryConfirmationCriteria prim = new UxUserStoryConfirmationCriteria();
			UxUserStoryCriteria positiveCriteria = prim.createUserStoryCriteria();
			positiveCriteria.twProjectId.eq(project.getTwId());
			prim.confirmationId.in(ids);
			prim.setProjection(Projections.property("confirmationId"));
			criteria = prim;
		} else if ("VPUserInfo".contentEquals(type)) {
			VPUserCriteria prim = new VPUserCriteria();
			Boolean ldapAuth = TeamworkServerSetup.getModule().getLdapAuthentication();
			// LDAP counts as enabled when the module flag is true or LdapEnabledCheck says so.
			// Only then are LDAP-authenticated users matched; otherwise users without an LDAP DN
			// are matched and restricted further by SamlLoginHandler.
			boolean ldapEnabled = (ldapAuth!=null && ldapAuth) || LdapEnabledCheck.isEnabled();
			if (ldapEnabled)
				prim.LdapAuthentication.eq(ldapEnabled);
			else {
				prim.LdapDN.isNull();
				SamlLoginHandler.restrictToActiveIdp(prim);
			}
			prim.SystemUser.eq(false);
			// The user info is joined under the alias "info", which the projection below refers to
			// as "info.userInfoId".
			VPUserInfoCriteria infoCriteria = new VPUserInfoCriteria(prim.createCriteria("info", "info"));
			infoCriteria.active.eq(true);
			infoCriteria.userInfoId.in(ids);

			// With a project id, a user counts as existing only if assigned to the project either
			// directly or through a group. The handle decides whether that assignment is looked up
			// on the project or on its branch.
			if (twProjectId!=null) {
				// users assigned to the project directly
				VPUserDetachedCriteria projectUserCriteria = new VPUserDetachedCriteria();
	            projectUserCriteria.setProjection(Projections.id());
                if (handle.getDirectProject()!=null)
                    projectUserCriteria.createVPUser_TWProjectCriteria().createTWProjectCriteria().TwId.eq(twProjectId);
                else
                    projectUserCriteria.createVPUser_TWProjectCriteria().createTWBranchCriteria().TwId.eq(handle.getBranch().getTwId());

				// users assigned to the project through a group
				VPUserDetachedCriteria groupUserCriteria = new VPUserDetachedCriteria();
	            groupUserCriteria.setProjection(Projections.id());
	            if (handle.getDirectProject()!=null)
	                groupUserCriteria.createGroupsCriteria().createVPUserGroup_TWProjectCriteria().createTWProjectCriteria().TwId.eq(twProjectId);
	            else 
	                groupUserCriteria.createGroupsCriteria().createVPUserGroup_TWProjectCriteria().createTWBranchCriteria().TwId.eq(handle.getBranch().getTwId());
	
				// The two subqueries are ORed, so a user found by either path is kept.
				prim.add(Restrictions.disjunction().add(Subqueries.propertyIn("Id", projectUserCriteria.getDetachedCriteria())).add(
						Subqueries.propertyIn("Id", groupUserCriteria.getDetachedCriteria())));
			}

			infoCriteria.setProjection(Projections.property("info.userInfoId"));
			criteria = prim;
		} else if ("TmTask".contentEquals(type)) {
			TmTaskCriteria prim = new TmTaskCriteria();
			TmMilestoneCriteria positiveCriteria = prim.createMilestoneCriteria();
			positiveCriteria.twProjectId.eq(internalProjectId);
			prim.taskId.in(ids);
			prim.setProjection(Projections.property("taskId"));
			criteria = prim;
		} else if ("TmMilestone".contentEquals(type)) {
			TmMilestoneCriteria prim = new TmMilestoneCriteria();
			prim.twProjectId.eq(internalProjectId);
			prim.milestoneId.in(ids);
			prim.setProjection(Projections.property("milestoneId"));
			criteria = prim;
		} else
            Log2.error("[exportDeletedIdsEntry] unknown deleted type " + type);

		if (criteria!=null) {
			// The set drops duplicate ids, so each missing id is reported once.
			Set<Integer> remaining = new HashSet<>();
			for (int id: ids)
				remaining.add(id);
			
			List<Number> existing = criteria.list();
			for (Number num: existing)
				remaining.remove(num.intValue());
			if (!remaining.isEmpty()) {
				JsonArray joi = new JsonArray();
				for (int id: remaining)
					joi.add(id);
				jsonObject.add(type, joi);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private boolean runQuery(GraphQL graphQL, ZipOutputStream zip, String query) throws IOException {
		ExecutionResult executionResult = graphQL.execute(query);
		List<GraphQLError> errors = executionResult.getErrors();
		if (errors != null && !errors.isEmpty()) {
			for (GraphQLError error : errors)
                Log2.error(error.toString());
			return false;
		}

		Gson gson = new GsonBuilder().create();
		Map<String, Object> data = (Map<String, Object>) executionResult.getData();
		// Each top-level key of the result data becomes its own zip entry named "<key>.json".
		for (Entry<String, Object> entry : data.entrySet()) {
			ZipEntry zipEntry = new ZipEntry(entry.getKey() + ".json");
			zip.putNextEntry(zipEntry);
			OutputStreamWriter osw2 = new OutputStreamWriter(zip, "UTF-8");
			gson.toJson(data, osw2);
			osw2.flush();
			zip.closeEntry();
		}
		return true;
	}


	public ExecutionResult execute(String query, String operationName) {
		// The BpmnWriter built from operationName is handed to graphql-java as the second argument
		// of execute.
		return graphQL.execute(query, new BpmnWriter(operationName));
	}

	public GraphQL getGraphQL() {
		return graphQL;
	}
}
