/*
 * Saves an active role with the same name in organizations 1 and 2. It checks that loads by id,
 * HQL queries and attached or detached criteria return only organization 1's role, and that an HQL
 * error reaches the caller as a PersistentException. The tests share one session, which is closed
 * only when the class ends.
 */
package com.vp.vpserver.server.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.PersistentTransaction;

import app.project.DatabaseSetup;

import com.vp.vpserver.shared.admin.AdDatabaseSettingDTO;

class VPRoleDAOTest {

	@TempDir
	static Path folder;

	static int ownRoleId;
	static int otherRoleId;

	@BeforeAll
	static void database() throws PersistentException {
		AdDatabaseSettingDTO settings = new AdDatabaseSettingDTO();
		settings.setDbType(5);
		settings.setDbName(folder.resolve("elaborview").toString());
		settings.setDbUser("sa");
		settings.setDbPassword("");
		DatabaseSetup.configure(settings);

		PersistentTransaction t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
		ownRoleId = save("Reviewer", 1);
		// Using the same name in both organizations means a by-name query that returns one row
		// shows the organization filter at work.
		otherRoleId = save("Reviewer", 2);
		t.commit();
		VPServerDesignPersistentManager.instance().getSession().close();
	}

	private static int save(String name, int orgId) throws PersistentException {
		VPRole role = VPRoleDAO.createVPRole();
		role.setName(name);
		role.setActive(true);
		role.setOrgId(orgId);
		VPRoleDAO.save(role);
		return role.getId();
	}

	@AfterAll
	static void close() throws PersistentException {
		// There is no per-test close, so the session opened by the tests is closed here before the
		// manager is disposed.
		VPServerDesignPersistentManager.instance().getSession().close();
		VPServerDesignPersistentManager.instance().disposePersistentManager();
	}

	@Test
	void savedRoleIsFoundByIdQueryAndCriteria() throws PersistentException {
		assertEquals("Reviewer", VPRoleDAO.getVPRoleByORMID(ownRoleId).getName());
		VPRole[] byQuery = VPRoleDAO.listVPRoleByQuery("VPRole.Name = 'Reviewer'", "VPRole.Name");
		assertEquals(1, byQuery.length);
		assertEquals(ownRoleId, byQuery[0].getId());

		VPRoleDetachedCriteria criteria = new VPRoleDetachedCriteria();
		criteria.Name.eq("Reviewer");
		PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
		assertEquals(ownRoleId, criteria.uniqueVPRole(session).getId());
		// assertArrayEquals compares element by element with equals. The detached criteria runs in
		// the same session, so it yields the same role instances the query returned.
		assertArrayEquals(byQuery, criteria.listVPRole(session));
	}

	@Test
	void roleOfAnotherOrganizationIsNotReturned() throws PersistentException {
		assertNull(VPRoleDAO.getVPRoleByORMID(otherRoleId));
		VPRoleCriteria criteria = new VPRoleCriteria();
		criteria.Id.eq(otherRoleId);
		// The criteria names organization 2's id explicitly, yet the organization filter still
		// leaves nothing.
		assertNull(VPRoleDAO.loadVPRoleByCriteria(criteria));
	}

	@Test
	void failingQueryComesBackAsPersistentException() {
		// NoSuchProperty is not a property of VPRole, so the HQL fails, and the DAO is expected to
		// wrap the failure in PersistentException.
		assertThrows(PersistentException.class, () -> VPRoleDAO.queryVPRole("VPRole.NoSuchProperty = 1", null));
	}
}
