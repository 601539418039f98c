/*
 * Seeds two organizations with identical users, groups, folders, projects, branches, memberships
 * and revisions in one transaction. The tests then check that the server's criteria and DAO
 * lookups return the organization-1 rows and their links, and none of organization 2's. save
 * builds one organization's graph with the branch and revision helpers and returns its generated
 * ids as a Saved record. The tests compare results against those ids. Reads start after the
 * seeding session is closed, and each test closes its session afterwards.
 */
package com.vp.vpserver.server.model;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.project.DatabaseSetup;
import com.vp.vpserver.shared.admin.AdDatabaseSettingDTO;

/**
 * Organizations 1 (the current one: no InstanceConfig) and 2 hold the same user, group, folder,
 * project, branches, memberships and revisions, so a lost organization filter shows as a second row.
 */
class ModelUsersProjectsTest {

	/**
	 * Generated ids of one organization's rows, kept so assertions can tell which organization a
	 * result came from.
	 */
	record Saved(int user, int group, int folder, int project, int release) {}
	@TempDir
	static Path folder;
	static Saved own, other;

	@BeforeAll
	static void database() throws PersistentException {
		AdDatabaseSettingDTO settings = new AdDatabaseSettingDTO();
		settings.setDbType(5);
		settings.setDbName(folder.resolve("elaborview").toString());
		settings.setDbUser("sa");
		settings.setDbPassword("");
		DatabaseSetup.configure(settings);
		// Both organizations are written in a single transaction, and the session is then closed
		// so tests read from the database.
		PersistentTransaction t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
		own = save(1);
		other = save(2);
		t.commit();
		VPServerDesignPersistentManager.instance().getSession().close();
	}

	/** Rows of organization 1 keep the organization that the DAO's create method gives them. */
	private static Saved save(int orgId) throws PersistentException {
		VPUserInfo info = VPUserInfoDAO.createVPUserInfo();
		info.setEmail("ann@example.com");
		VPUser user = VPUserDAO.createVPUser();
		// Only the other organization sets its id explicitly. Organization 1's rows therefore
		// depend on the value the create methods assign.
		if (orgId != 1) user.setOrgId(orgId);
		user.setTwId("u-ann");
		user.setInfo(info);
		VPUserGroup group = VPUserGroupDAO.createVPUserGroup();
		if (orgId != 1) group.setOrgId(orgId);
		// The group is stored through the user's groups collection when the user is saved on the
		// next line.
		user.groups.add(group);
		VPUserDAO.save(user);
		TWProjectFolder models = TWProjectFolderDAO.createTWProjectFolder();
		if (orgId != 1) models.setOrgId(orgId);
		models.setName("Models");
		TWProjectFolder projectFolder = TWProjectFolderDAO.createTWProjectFolder();
		if (orgId != 1) projectFolder.setOrgId(orgId);
		projectFolder.setName("Design");
		// Design is a subfolder of Models, and saving Models stores both. The project test later
		// reads Design's parent as Models.
		models.subFolders.add(projectFolder);
		TWProjectFolderDAO.save(models);
		TWProject project = TWProjectDAO.createTWProject();
		if (orgId != 1) project.setOrgId(orgId);
		project.setTwId("p-shop");
		project.setProjectFolder(projectFolder);
		// Both branches go into project.tWBranch before the project is saved, so they are stored
		// with it.
		TWBranch release = branch(project, "release");
		branch(project, "hotfix");
		TWProjectDAO.save(project);
		VPUser_TWProject membership = VPUser_TWProjectDAO.createVPUser_TWProject();
		membership.settWProject(project);
		user.vPUser_TWProject.add(membership);
		VPUser_TWProjectDAO.save(membership);
		VPUserGroup_TWProject groupMembership = VPUserGroup_TWProjectDAO.createVPUserGroup_TWProject();
		groupMembership.settWBranch(release);
		group.vPUserGroup_TWProject.add(groupMembership);
		VPUserGroup_TWProjectDAO.save(groupMembership);
		// Two trunk revisions point at the project, and one revision points only at the release
		// branch. The tests tell them apart by which foreign key is set.
		revision(project, null, 1);
		revision(project, null, 2);
		revision(null, release, 1);
		return new Saved(user.getId(), group.getId(), projectFolder.getId(), project.getId(), release.getId());
	}

	private static void revision(TWProject project, TWBranch branch, int number) throws PersistentException {
		TWProjectRevision revision = TWProjectRevisionDAO.createTWProjectRevision();
		revision.settWProject(project);
		revision.settWBranch(branch);
		revision.setRevision(number);
		TWProjectRevisionDAO.save(revision);
	}

	private static TWBranch branch(TWProject project, String name) {
		TWBranch branch = TWBranchDAO.createTWBranch();
		// Each branch takes its project's organization, so organization 2 gets branches with the
		// same TW ids as organization 1.
		if (project.getOrgId() != 1) branch.setOrgId(project.getOrgId());
		branch.setTwId("b-" + name);
		branch.setBranchName(name);
		project.tWBranch.add(branch);
		return branch;
	}

	@AfterEach
	void closeSession() throws PersistentException {
		VPServerDesignPersistentManager.instance().getSession().close();
	}

	@AfterAll
	static void close() throws PersistentException {
		VPServerDesignPersistentManager.instance().disposePersistentManager();
	}

	@Test
	void userIsFoundWithInfoGroupsAndMembershipsByTheCriteriaTheServerBuilds() throws PersistentException {
		VPUserCriteria byEmail = new VPUserCriteria();
		byEmail.createInfoCriteria().email.eq("ann@example.com");
		VPUser user = byEmail.uniqueVPUser();
		assertEquals(own.user(), user.getId());
		// The user has exactly one group and one project membership, so the first element is the
		// one saved.
		VPUserGroup group = user.groups.toArray()[0];
		assertEquals(own.group(), group.getId());
		assertEquals(own.release(), group.vPUserGroup_TWProject.toArray()[0].gettWBranch().getId());
		assertEquals(own.project(), user.vPUser_TWProject.toArray()[0].gettWProject().getId());
		// the joins of ProjectHandle.isAssigned and isAssignedViaGroup
		VPUserCriteria direct = new VPUserCriteria();
		direct.TwId.eq("u-ann");
		direct.createVPUser_TWProjectCriteria().createTWProjectCriteria().TwId.eq("p-shop");
		// assertSame holds because the session returns the instance it already loaded for the same
		// row. Organization 2's copy with the same TW ids must not be matched.
		assertSame(user, direct.uniqueVPUser());
		VPUserCriteria viaGroup = new VPUserCriteria();
		VPUserGroupCriteria groups = viaGroup.createGroupsCriteria();
		groups.Deleted.eq(false);
		groups.createVPUserGroup_TWProjectCriteria().createTWBranchCriteria().TwId.eq("b-release");
		assertSame(user, viaGroup.uniqueVPUser());
	}

	@Test
	void projectIsReadBackWithFolderBranchesMembersAndRevisions() throws PersistentException {
		TWProject project = TWProjectDAO.loadByTwId("p-shop");
		assertEquals(own.project(), project.getId());
		assertEquals("Design", project.getProjectFolder().getName());
		assertEquals("Models", project.getProjectFolder().getParent().getName());
		assertArrayEquals(new Object[] { "hotfix", "release" },
				Arrays.stream(project.tWBranch.toArray("BranchName")).map(TWBranch::getBranchName).toArray());
		assertEquals(own.user(), project.vPUser_TWProject.toArray()[0].getvPUser().getId());
		TWBranch release = TWBranchDAO.loadByTwId("b-release");
		assertSame(project, release.gettWProject());
		assertEquals(own.group(), release.vPUserGroup_TWProjects.toArray()[0].getvPUserGroup().getId());
		TWProjectCriteria inFolder = new TWProjectCriteria();
		inFolder.projectFolderId.eq(own.folder());
		assertSame(project, inFolder.uniqueTWProject());
		TWProjectRevisionCriteria trunk = new TWProjectRevisionCriteria();
		trunk.tWProjectId.eq(project.getId());
		// Descending order gives trunk revisions 2 then 1. The branch revision is excluded because
		// it has no project id.
		trunk.Revision.order(false);
		assertArrayEquals(new int[] { 2, 1 },
				Arrays.stream(trunk.listTWProjectRevision()).mapToInt(TWProjectRevision::getRevision).toArray());
		TWProjectRevisionCriteria onBranch = new TWProjectRevisionCriteria();
		onBranch.tWBranchId.eq(release.getId());
		assertSame(release, onBranch.uniqueTWProjectRevision().gettWBranch());
	}

	@Test
	void rowsOfOrganizationTwoAreNotReturned() throws PersistentException {
		// A primary-key load with organization 2's id returns null, so the organization filter
		// also applies to loads by id.
		assertNull(VPUserDAO.loadVPUserByORMID(other.user()));
		assertNull(VPUserGroupDAO.loadVPUserGroupByORMID(other.group()));
		assertNull(TWProjectFolderDAO.loadTWProjectFolderByORMID(other.folder()));
		assertNull(TWProjectDAO.loadTWProjectByORMID(other.project()));
		assertNull(TWBranchDAO.loadTWBranchByORMID(other.release()));
		assertEquals(1, VPUserDAO.listVPUserByQuery("VPUser.TwId = 'u-ann'", null).length);
		assertEquals(1, TWProjectDAO.listTWProjectByQuery("TWProject.TwId = 'p-shop'", null).length);
		// Two folders, Models and Design of organization 1, out of the four that were saved.
		assertEquals(2, new TWProjectFolderCriteria().listTWProjectFolder().length);
		// memberships and revisions have no organization of their own: it comes through the project
		VPUser_TWProjectCriteria members = new VPUser_TWProjectCriteria();
		members.createTWProjectCriteria().TwId.eq("p-shop");
		// Membership rows carry no organization, so the single result depends on the filter
		// applied through the joined project.
		assertEquals(1, members.listVPUser_TWProject().length);
		TWProjectRevisionCriteria revisions = new TWProjectRevisionCriteria();
		revisions.createTWProjectCriteria().TwId.eq("p-shop");
		assertEquals(2, revisions.listTWProjectRevision().length);
	}
}
