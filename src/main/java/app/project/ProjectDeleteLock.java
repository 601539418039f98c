package app.project;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpSession;

import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWBranchDAO;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.TWReferencedProject;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import app.branch.BranchManager;
import app.repository.ProjectService;
import app.session.SessionUtil;
import app.user.LicenseHolder;
import core.log.Log2;
import shared.protocol.DeleteBranchRequest;
import shared.protocol.DeleteBranchResponse;

/**
 * Deletes projects and branches for the administration pages. While any deletion runs,
 * isDeleteInProgress is true and no project may be created or imported.
 */
public class ProjectDeleteLock {

	private static final AtomicInteger running = new AtomicInteger();

	/** Whether a project or branch deletion is running. */
	public static boolean isDeleteInProgress() {
		return running.get() > 0;
	}

	/**
	 * Marks the project deleted. A project that other live projects reference is kept unless
	 * force is set or all those projects are deleted in the same request.
	 * 
	 * @param projectIds the project ids (getProjectId) of all projects deleted in the same request
	 * @param session the session of the user who deletes
	 * @throws IllegalStateException when other projects still reference the project
	 */
	public void deleteProject(TWProject project, int[] projectIds, boolean force, HttpSession session)
			throws PersistentException {
		running.incrementAndGet();
		try {
			if (!force) {
				List<String> referencing = new ArrayList<String>();
				for (TWProject other : findReferencingProjects(project)) {
					if (!contains(projectIds, other.getProjectId())) {
						referencing.add(other.getName());
					}
				}
				if (!referencing.isEmpty()) {
					throw new IllegalStateException("Project \"" + project.getName() + "\" is referenced by "
							+ String.join(", ", referencing) + ".");
				}
			}
			PersistentTransaction transaction = VPServerDesignPersistentManager.instance().getSession()
					.beginTransaction();
			try {
				project.setDeleted(true);
				project.setPublisher(false);
				TWProjectDAO.save(project);
				transaction.commit();
			} catch (PersistentException | RuntimeException e) {
				transaction.rollback();
				throw e;
			}
			Log2.info("Project " + project.getTwId() + " (" + project.getName() + ") deleted by user "
					+ LoginSessionHelper.getUserId(session));
		} finally {
			running.decrementAndGet();
		}
	}

	/**
	 * Deletes the branch or tag as the teamwork service does (BranchManager.deleteBranch): its
	 * folder is moved to the project's DeletedBranches and the branch is marked deleted.
	 * 
	 * @throws IllegalStateException when the branch can't be deleted
	 */
	public void deleteBranch(int branchId, HttpSession session) throws PersistentException {
		running.incrementAndGet();
		try {
			TWBranch branch = TWBranchDAO.loadTWBranchByORMID(branchId);
			LicenseHolder license = SessionUtil.getUserSession(session);
			DeleteBranchRequest request = new DeleteBranchRequest();
			request.setBranchId(branch.getTwId());
			// deleteBranch works on the project handle and the session's licence; it needs no
			// teamwork service.
			DeleteBranchResponse response = new BranchManager().deleteBranch(null, license, request,
					ProjectService.findProject(branch.gettWProject().getTwId(), false));
			if (response.getError() != null) {
				throw new IllegalStateException(response.getError());
			}
		} finally {
			running.decrementAndGet();
		}
	}

	/** The live projects that reference the project. */
	private static List<TWProject> findReferencingProjects(TWProject project) throws PersistentException {
		@SuppressWarnings("unchecked")
		List<TWReferencedProject> references = VPServerDesignPersistentManager.instance().getSession()
				.createQuery("from " + TWReferencedProject.class.getName() + " where TwId = :twId")
				.setParameter("twId", project.getTwId()).list();
		List<TWProject> projects = new ArrayList<TWProject>();
		for (TWReferencedProject reference : references) {
			TWProject owner = reference.gettWProject();
			if (owner != null && !owner.getDeleted() && owner.getId() != project.getId()
					&& owner.getOrgId() == project.getOrgId() && !projects.contains(owner)) {
				projects.add(owner);
			}
		}
		return projects;
	}

	private static boolean contains(int[] ids, int id) {
		if (ids != null) {
			for (int i : ids) {
				if (i == id) {
					return true;
				}
			}
		}
		return false;
	}
}
