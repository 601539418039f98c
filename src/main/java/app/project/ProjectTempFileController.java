/*
 * Creates the workspace paths for versioned temporary project files and records each access in the
 * TwProjectAccess table. That record is what the cleanup thread later uses to expire and delete
 * the file. Constructing the controller starts that thread and registers the controller with the
 * event bus. destroy interrupts the thread.
 */
package app.project;

import com.vp.vpserver.server.model.TwProjectAccess;
import com.vp.vpserver.server.model.TwProjectAccessCriteria;
import com.vp.vpserver.server.model.TwProjectAccessDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import java.io.File;

import org.hibernate.LockMode;
import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.command.Destroyable;
import app.command.EventBus;
import core.log.Log2;

public class ProjectTempFileController implements Destroyable {
	
	/**
	 * Each controller instance owns one cleanup thread, started in the constructor.
	 */
	private CleanupThread cleanupThread = new CleanupThread();
	
	public ProjectTempFileController() {
		cleanupThread.start();
		EventBus.register(this);
	}

	public static void startController() {
		new ProjectTempFileController();
	}
	
	public static File createTempFile(String projectId, String workspace, String fileName, 
			int versionId, boolean createNewEntry) {
		// Example: fileName "Model" with version 3 gives "temp/Model.v3.vpp" under the workspace.
		// The file itself is not created here.
		String relativePath = "temp/" + fileName +".v" + versionId + ".vpp";
		File file = new File(workspace, relativePath);
		PersistentTransaction transaction = null;
		try {
			transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			
			TwProjectAccessCriteria criteria1 = new TwProjectAccessCriteria();
			criteria1.path.eq(relativePath);
			criteria1.projectTwId.eq(projectId);
			criteria1.setLockMode(LockMode.PESSIMISTIC_WRITE);
			TwProjectAccess[] pas = criteria1.listTwProjectAccess();
			// An existing record gets a fresh lastAccess, which delays its cleanup. A new record
			// is made only when createNewEntry is true, so without it an untracked file stays
			// untracked.
			if (pas.length > 0) {
				pas[0].setLastAccess(System.currentTimeMillis());
				TwProjectAccessDAO.save(pas[0]);
			} else if (createNewEntry) {
				TwProjectAccess pa = TwProjectAccessDAO.createTwProjectAccess();
				pa.setPath(relativePath);
				pa.setProjectTwId(projectId);
				pa.setLastAccess(System.currentTimeMillis());
				TwProjectAccessDAO.save(pa);
			}
			
			transaction.commit();
		} catch(PersistentException ex) {
			Log2.error(ex);
			if (transaction != null) {
				try {
					transaction.rollback();
				} catch (PersistentException rollbackEx) {
					Log2.error(rollbackEx);
				}
			}
			// On a persistence failure the transaction is rolled back and any existing file is
			// deleted. The same File object is still returned.
			if (file.exists())
				file.delete();
		}
		
		return file;
	}

	@Override
	public void destroy() {
		cleanupThread.interrupt();
		
	}

}
