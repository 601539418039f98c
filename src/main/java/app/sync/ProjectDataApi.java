package app.sync;

import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TmMilestone;
import com.vp.vpserver.server.model.TmMilestoneCriteria;
import com.vp.vpserver.server.model.TmTask;
import com.vp.vpserver.server.model.TmTaskCriteria;

import io.leangen.graphql.annotations.GraphQLArgument;
import io.leangen.graphql.annotations.GraphQLQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.orm.PersistentException;

/**
 * The GraphQL queries of a project's task data: its milestones and their tasks. Each query takes
 * the project's twProjectId and an optional "from" that leaves out what was modified before it. An
 * unknown project gives empty lists.
 */
public class ProjectDataApi {

	@GraphQLQuery(name = "allTmTasks")
	public List<TmTask> allTmTasks(@GraphQLArgument(name = "twProjectId") String twProjectId,
			@GraphQLArgument(name = "from") Long from) throws PersistentException {
		TWProject project = ProjectQueryApi.findProject(twProjectId);
		if (project == null) {
			return new ArrayList<TmTask>();
		}
		TmTaskCriteria criteria = new TmTaskCriteria();
		// tasks belong to the project through their milestone, which keeps the internal project id
		criteria.createMilestoneCriteria().twProjectId.eq(project.getProjectId());
		if (from != null) {
			criteria.modifiedAt.ge(from);
		}
		return Arrays.asList(criteria.listTmTask());
	}

	@GraphQLQuery(name = "allTmMilestones")
	public List<TmMilestone> allTmMilestones(@GraphQLArgument(name = "twProjectId") String twProjectId,
			@GraphQLArgument(name = "from") Long from) throws PersistentException {
		TWProject project = ProjectQueryApi.findProject(twProjectId);
		if (project == null) {
			return new ArrayList<TmMilestone>();
		}
		TmMilestoneCriteria criteria = new TmMilestoneCriteria();
		criteria.twProjectId.eq(project.getProjectId());
		if (from != null) {
			criteria.modifiedAt.ge(from);
		}
		return Arrays.asList(criteria.listTmMilestone());
	}
}
