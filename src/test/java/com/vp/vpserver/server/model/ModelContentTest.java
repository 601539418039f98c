/*
 * Writes graphs of persistent entities into a file-backed H2 database and reads them back with the
 * criteria, DAO and collection calls the server's jobs use. This checks the stored values as well
 * as the filters, joins and orderings of those queries. Each test writes inside one transaction,
 * commits and closes the session, so its reads run in a new session and come from the database
 * rather than from the writing session's cache. All tests share one persistent manager, configured
 * once for the class. The session is closed again after every test.
 */
package com.vp.vpserver.server.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.sql.Blob;
import java.util.Arrays;
import java.util.List;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.orm.PersistentException;
import org.orm.PersistentManager;
import org.orm.PersistentTransaction;

import app.project.DatabaseSetup;

import com.vp.vpserver.shared.admin.AdDatabaseSettingDTO;

/** Round trips on H2 through the criteria, DAO and set calls of the jobs; reads follow a commit and a new session. */
class ModelContentTest {

	/**
	 * JUnit creates one directory for the whole class and removes it afterwards, so every run
	 * starts from an empty database.
	 */
	@TempDir
	static Path folder;
	static PersistentManager orm;

	@BeforeAll
	static void database() throws PersistentException {
		AdDatabaseSettingDTO settings = new AdDatabaseSettingDTO();
		// The database file is named inside the temporary folder. The type number is passed as the
		// configuration expects it.
		settings.setDbType(5); settings.setDbName(folder.resolve("elaborview").toString());
		settings.setDbUser("sa"); settings.setDbPassword("");
		// The settings are applied before the manager is fetched on the next line, which is the
		// manager all tests use.
		DatabaseSetup.configure(settings);
		orm = VPServerDesignPersistentManager.instance();
	}

	@AfterEach
	void closeSession() throws PersistentException {
		// Closing after each test keeps entities loaded in one test from being returned from the
		// session cache in the next.
		orm.getSession().close();
	}

	@AfterAll
	static void close() {
		// The other model test classes configure their own database and fetch the manager again,
		// so this one is disposed when the class ends.
		orm.disposePersistentManager();
	}

	@Test
	void sharedDiagramIsFoundThroughItsProjectAndItsTopicListsQuestionsFirst() throws PersistentException {
		PersistentTransaction t = orm.getSession().beginTransaction();
		VPUser user = VPUserDAO.createVPUser();
		user.setInfo(VPUserInfoDAO.createVPUserInfo());
		// User info id 501 is the value the sharedDiagrams helper joins on.
		user.getInfo().setUserInfoId(501);
		TWPublisherViewer viewer = new TWPublisherViewer();
		viewer.setOrgId(1); viewer.setInviteCode("invite");
		user.publisherViewers.add(viewer);
		TWProject project = TWProjectDAO.createTWProject();
		project.setTwId("prj-tw");
		TWPublishDiagram diagram = new TWPublishDiagram();
		diagram.setOrgId(1); diagram.setDiagramId(9); diagram.setVpId("vp-9");
		project.publishDiagrams.add(diagram);
		TWPublishSharedDiagram share = new TWPublishSharedDiagram();
		share.setOrgId(1);
		// The share is reachable from the diagram and from the viewer, which are the two join
		// paths the queries below take.
		diagram.shared.add(share);
		viewer.sharedDiagrams.add(share);
		TWPublisherTopic topic = new TWPublisherTopic();
		topic.setOrgId(1); topic.setProjectId("prj-tw"); topic.setDiagramId("vp-9"); topic.setAuthor(user);
		// The rows are inserted as ids 30, 10, 20, an order that differs from the expected read
		// order, so the result at the end depends on the criteria ordering.
		for (int[] c : new int[][] { { 1, 1, 30 }, { 0, 1, 10 }, { 0, 0, 20 } }) { // isReply, markIndex, id
			TWPublisherTopicContent content = new TWPublisherTopicContent();
			content.setOrgId(1); content.setIsReply(c[0] == 1); content.setMarkIndex(c[1]); content.setTopicContentId(c[2]);
			content.setAuthor(user);
			topic.replies.add(content);
		}
		// Only the user, project and topic are saved explicitly. The viewer, diagram, share and
		// topic contents must reach the database through the collections they were added to.
		VPUserDAO.save(user);
		TWProjectDAO.save(project);
		orm.saveObject(topic);
		t.commit();
		// Committing and then closing makes the queries below load everything from the database.
		closeSession();

		// SharedDiagramService: findSharedDiagrams and searchAuthors
		assertEquals(0, sharedDiagrams("other-tw").length);
		// Before this call, "other-tw" found nothing even though the user-info join alone matches
		// the share, so that empty result comes from the project/branch subquery.
		TWPublishSharedDiagram[] found = sharedDiagrams("prj-tw");
		assertEquals(1, found.length);
		assertEquals("prj-tw", found[0].getPublishDiagram().getProject().getTwId());
		VPUserCriteria users = new VPUserCriteria();
		// Walks from the user through viewer, share and published diagram, filtering on the
		// diagram's vpId.
		users.createPublisherViewersCriteria().createSharedDiagramsCriteria().createPublishDiagramCriteria().vpId.eq("vp-9");
		assertEquals("invite", users.uniqueVPUser().publisherViewers.toArray()[0].getInviteCode());

		// ListTopicsLoader
		TWPublisherTopicCriteria topics = new TWPublisherTopicCriteria();
		topics.projectId.eq("prj-tw"); topics.diagramId.eq("vp-9");
		TWPublisherTopic loaded = topics.uniqueTWPublisherTopic();
		assertEquals(501, loaded.getAuthor().getInfo().getUserInfoId());
		// All three contents were stored through topic.replies.
		assertEquals(3, loaded.replies.size());
		TWPublisherTopicContentCriteria contents = new TWPublisherTopicContentCriteria();
		contents.replyToTopicId.eq(loaded.getId());
		// Ascending on every key puts non-replies first, then lower markIndex, then lower id. The
		// rows (0,0,20), (0,1,10) and (1,1,30) therefore give 20, 10, 30.
		contents.isReply.order(true); contents.markIndex.order(true); contents.topicContentId.order(true);
		assertArrayEquals(new int[] { 20, 10, 30 }, Arrays.stream(contents.listTWPublisherTopicContent())
				.mapToInt(TWPublisherTopicContent::getTopicContentId).toArray());
	}

	/**
	 * Builds the query for shares sent to user info 501 whose diagram is vp-9, has no wireframe
	 * state, and belongs to a project or a branch with the given TW id.
	 */
	private static TWPublishSharedDiagram[] sharedDiagrams(String twId) throws PersistentException {
		TWPublishSharedDiagramCriteria criteria = new TWPublishSharedDiagramCriteria();
		criteria.createSharedToCriteria().createUserCriteria().createInfoCriteria().userInfoId.eq(501);
		TWProjectDetachedCriteria projects = new TWProjectDetachedCriteria();
		TWBranchDetachedCriteria branches = new TWBranchDetachedCriteria();
		// The id projection turns each detached criteria into a subquery of ids. The disjunction
		// accepts a diagram whose project.Id or branch.Id equals that subquery's result.
		projects.TwId.eq(twId); projects.setProjection(Projections.id());
		branches.TwId.eq(twId); branches.setProjection(Projections.id());
		TWPublishDiagramCriteria pdc = criteria.createPublishDiagramCriteria();
		pdc.vpId.eq("vp-9");
		// The saved diagram never sets a wireframe state, which this condition requires.
		pdc.vpWireframeStateId.isNull();
		pdc.add(Restrictions.disjunction()
				.add(Subqueries.propertyEq("project.Id", projects.getDetachedCriteria()))
				.add(Subqueries.propertyEq("branch.Id", branches.getDetachedCriteria())));
		return criteria.listTWPublishSharedDiagram();
	}

	@Test
	void processMapKeepsRowsColumnsAndCellsAndItsJobsSkipStatusTwo() throws PersistentException {
		PersistentTransaction t = orm.getSession().beginTransaction();
		PmMap map = new PmMap();
		map.setOrgId(1); map.setMapId(31);
		PmRow row = new PmRow();
		row.setOrgId(1); row.setName("Customer");
		map.rows.add(row);
		PmColumn column = new PmColumn();
		column.setOrgId(1); column.setName("Visit");
		map.columns.add(column);
		PmCell cell = new PmCell();
		cell.setOrgId(1); cell.setName("Greets");
		map.cells.add(cell);
		PmMap retired = new PmMap();
		// Status 2 is the value the jobs' criteria exclude.
		retired.setOrgId(1); retired.setMapId(32); retired.setStatus((short) 2);
		PmMapDAO.save(map);
		PmMapDAO.save(retired);
		t.commit();
		closeSession();

		// Map 32 exists but has status 2, so the ne filter leaves uniquePmMap nothing to return.
		assertNull(liveMap(32));
		PmMap loaded = liveMap(31); // MapNameCollector, MapRenderTask
		// Rows, columns and cells were only added to the map's collections, so finding them shows
		// they were saved with the map.
		assertEquals("Customer", loaded.rows.toArray()[0].getName());
		assertEquals("Visit", loaded.columns.toArray()[0].getName());
		assertEquals("Greets", loaded.cells.toArray()[0].getName());
	}

	private static PmMap liveMap(int mapId) throws PersistentException {
		PmMapCriteria crit = new PmMapCriteria();
		crit.status.ne((short) 2); crit.mapId.eq(mapId);
		return crit.uniquePmMap();
	}

	@Test
	void taskKeepsItsStageAndRoleUntilTheAssigneeIsRemoved() throws PersistentException {
		PersistentTransaction t = orm.getSession().beginTransaction();
		VPUserInfo assignee = VPUserInfoDAO.createVPUserInfo();
		// The assignee is saved first because the stage, role and task all refer to it.
		VPUserInfoDAO.save(assignee);
		TmMilestone milestone = new TmMilestone();
		milestone.setOrgId(1); milestone.setMilestoneId(51);
		orm.saveObject(milestone);
		TmTaskStage stage = new TmTaskStage();
		stage.setOrgId(1); stage.setStageId(41); stage.setSubject("Review"); stage.setAssignTo(assignee);
		TmTaskStageDAO.save(stage);
		TmTaskRole role = new TmTaskRole();
		role.setOrgId(1); role.setAssignTo(assignee);
		TmTaskRoleDAO.save(role);
		TmTask task = new TmTask();
		task.setOrgId(1); task.setTaskId(61); task.setStatus((short) 1);
		task.setMilestone(milestone); task.setActiveStage(stage); task.setAssignee(assignee);
		TmTaskDAO.save(task);
		t.commit();
		closeSession();

		TmTask loaded = TmTaskDAO.loadByTaskId(61);
		assertEquals("Review", loaded.getActiveStage().getSubject());
		TmTaskCriteria open = new TmTaskCriteria(); // TaskRefreshTask
		open.createMilestoneCriteria().milestoneId.eq(51); open.status.ne((short) 4);
		// With the id projection and a limit of one row, uniqueResult gives the id of one task in
		// milestone 51 whose status is not 4. Task 61 has status 1, so its id is expected.
		open.setProjection(Projections.id()); open.setMaxResults(1);
		assertEquals(loaded.getId(), open.uniqueResult());

		TmTaskRoleCriteria roles = new TmTaskRoleCriteria(); // MemberResource clears a removed member's roles
		// Filters on the role's foreign-key column directly, with the assignee id that was set
		// when it was saved.
		roles.assignToId.eq(assignee.getId());
		TmTaskRole assigned = roles.uniqueTmTaskRole();
		assigned.setAssignTo(null);
		TmTaskRoleDAO.save(assigned); // outside a transaction: committed at once
		closeSession();
		// Only one role exists in this database, so an unconditioned criteria returns it. Its
		// assignee must now read as null from a new session.
		assertNull(new TmTaskRoleCriteria().uniqueTmTaskRole().getAssignTo());
	}

	@Test
	void userStoryStatusAndTagsAreReadAsTheEpicAndTagJobsReadThem() throws PersistentException {
		PersistentTransaction t = orm.getSession().beginTransaction();
		ScCard epic = ScCardDAO.createScCard();
		ScCardDAO.save(epic);
		for (short id = 1; id <= 2; id++) {
			UxUserStoryStatus status = UxUserStoryStatusDAO.createUxUserStoryStatus();
			// Both statuses belong to project us-tw, and only status 2 is read-only.
			status.setStatusId(id); status.setTwProjectId("us-tw"); status.setReadOnly(id == 2);
			UxUserStoryStatusDAO.save(status);
		}
		for (int id = 81; id <= 82; id++) {
			UxUserStory story = UxUserStoryDAO.createUxUserStory();
			// Both stories are in status 2 under the same epic, and story 82 is marked deleted.
			story.setUserStoryId(id); story.setEpic(epic); story.setStatus((short) 2); story.setDeleted(id == 82);
			UxUserStoryDAO.save(story);
			UxUserStoryTag storyTag = new UxUserStoryTag();
			storyTag.setOrgId(1); storyTag.setTagId(71); storyTag.setUserStory(story);
			// The story-tag links are saved before tag 71 itself and refer to it only by its
			// number.
			orm.saveObject(storyTag);
		}
		UxTag tag = UxTagDAO.createUxTag();
		tag.setTagId(71);
		UxTagDAO.save(tag);
		t.commit();
		closeSession();

		UxUserStoryCriteria rows = new UxUserStoryCriteria(); // EpicStatusUpdater
		// The deleted filter leaves story 81 alone, so the projection yields one row: status 2 and
		// a null sprint id, because no sprint was set.
		rows.deleted.eq(false); rows.epicId.eq(epic.getORMID());
		rows.setProjection(Projections.projectionList().add(Projections.property("status"))
				.add(Projections.property("sprint.Id")));
		List<Object[]> list = rows.list();
		assertArrayEquals(new Object[] { (short) 2, null }, list.get(0));
		assertEquals(1, list.size());
		UxUserStoryStatusCriteria readOnly = new UxUserStoryStatusCriteria();
		readOnly.twProjectId.eq("us-tw"); readOnly.readOnly.eq(true);
		readOnly.setProjection(Projections.property("statusId"));
		// The projected statusId comes back as a Short, so the expected list holds a short, not an
		// int.
		assertEquals(List.of((short) 2), readOnly.list());

		UxUserStoryTagCriteria storyTags = new UxUserStoryTagCriteria(); // ScProjectResource.saveTags
		storyTags.tagId.in(new int[] { 71 });
		UxUserStoryTag[] found = storyTags.listUxUserStoryTag();
		// Both links are found, including the one to deleted story 82, because this query does not
		// filter on deletion.
		assertEquals(2, found.length);
		assertEquals(epic.getId(), found[0].getUserStory().getEpic().getId());
		UxTagDAO.delete(UxTagDAO.loadByTagId(71)); // outside a transaction: committed at once
		closeSession();
		// After the delete and a new session, loading tag 71 returns null.
		assertNull(UxTagDAO.loadByTagId(71));
	}

	@Test
	void webDiagramRevisionsAndAssetThumbnailRoundTrip() throws Exception {
		PersistentTransaction t = orm.getSession().beginTransaction();
		WebDiagram diagram = new WebDiagram();
		diagram.setOrgId(1); diagram.setDiagramId(1); diagram.setProjectId(7); diagram.setGalleryId("gallery-1");
		diagram.setLatestRevision(2); diagram.setLastModifiedAt(5000L);
		WebDiagramDAO.save(diagram);
		for (int r = 1; r <= 2; r++) {
			WebDiagramRevision revision = new WebDiagramRevision();
			revision.setDiagram(diagram); revision.setRevision(r);
			WebDiagramRevisionDAO.save(revision);
		}
		WebAsset asset = WebAssetDAO.createWebAsset();
		asset.setAssetId("asset-1"); asset.setSourceId("gallery-1");
		// The Blob is made by the open session's LobHelper, so it is created inside the writing
		// transaction.
		asset.setThumbnail(orm.getSession().getLobHelper().createBlob(new byte[] { 1, 2, 3 }));
		WebAssetDAO.save(asset);
		t.commit();
		closeSession();

		WebDiagramCriteria changed = new WebDiagramCriteria(); // DiagramThumbnailUpdateThread
		// lastModifiedAt 5000 passes gt 4999, and projectId 7 passes gt 0. The raw Restrictions.gt
		// names the property as a string alongside the generated criteria fields.
		changed.status.ne((short) 2); changed.projectId.gt(0); changed.add(Restrictions.gt("lastModifiedAt", 4999L));
		assertEquals(1, changed.listWebDiagram().length);
		WebDiagramRevisionCriteria revisions = new WebDiagramRevisionCriteria(); // WDAssetResource
		// Descending order on revision puts revision 2 first, and both rows join to the diagram of
		// gallery-1.
		revisions.createDiagramCriteria().galleryId.eq("gallery-1"); revisions.revision.order(false);
		WebDiagramRevision[] newestFirst = revisions.listWebDiagramRevision();
		assertEquals(2, newestFirst[0].getRevision());
		assertEquals(7, newestFirst[1].getDiagram().getProjectId());

		// A new transaction is opened for the blob read. The existing comment at the read explains
		// why.
		t = orm.getSession().beginTransaction();
		WebAssetCriteria content = new WebAssetCriteria();
		content.assetId.eq("asset-1");
		content.setProjection(Projections.property("thumbnail"));
		Blob thumbnail = (Blob) content.uniqueResult(); // read inside the transaction, as WDAssetResource does
		// Blob positions start at 1, so getBytes(1, length) reads the whole three-byte value.
		assertArrayEquals(new byte[] { 1, 2, 3 }, thumbnail.getBytes(1, (int) thumbnail.length()));
		t.commit();
	}
}
