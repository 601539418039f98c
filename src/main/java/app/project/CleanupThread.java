/*
 * Runs as a background loop that removes temporary project files whose access records have been
 * idle for too long. Each pass opens one transaction and locks every TwProjectAccess row whose
 * lastAccess is older than the timeout. For each row it deletes the file under that project's
 * repository folder when the project is found, then deletes the row and commits. It then sleeps
 * until the oldest remaining record would expire, so records drive both the file deletion and the
 * timing.
 */
package app.project;

import com.vp.vpserver.server.model.TwProjectAccess;
import com.vp.vpserver.server.model.TwProjectAccessDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import java.io.File;
import java.util.List;

import org.hibernate.LockMode;
import org.hibernate.Query;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.PersistentTransaction;

import app.repository.ProjectHandle;
import app.repository.ProjectService;
import core.log.Log2;

class CleanupThread extends Thread {
	/**
	 * 1800000 ms is 30 minutes, the idle age at which a record expires and the longest gap between
	 * passes.
	 */
	private static final long IDLE_TIMEOUT_MS = 1800000L;
	
	public CleanupThread() {
		super("ProjectTempFileController.CleanupThread");
		setDaemon(true);
	}
	
	@Override
	public void run() {
		try {
			// Waits 60 s before the first pass. An interrupt here sets the flag again, so the loop
			// below is skipped and the thread ends.
			Thread.sleep(60000L);
		} catch(InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		
		while(! Thread.currentThread().isInterrupted()) {
			try {
				PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
				PersistentTransaction transaction = session.beginTransaction();
				boolean committed = false;
				long delayTime = IDLE_TIMEOUT_MS;
				try {
					Query query = session.createQuery("from " + TwProjectAccess.class.getName() 
							+ " as twprojectaccess " 
							+ "where " + "lastAccess" 
							+ " < " + (System.currentTimeMillis() - IDLE_TIMEOUT_MS));
					// Write-locks the selected rows so that a concurrent lastAccess refresh, which
					// also takes a pessimistic lock, waits until this transaction ends.
					query.setLockMode("twprojectaccess", LockMode.PESSIMISTIC_WRITE);
					for(TwProjectAccess access : (List<TwProjectAccess>) query.list()) {
						//delete file
						ProjectHandle handle = ProjectService.findProject(access.getProjectTwId(), false);
						if (handle != null) {
							String accessPath = access.getPath();
							// getCurrentOrganization resolves through this id, so it must point at
							// the record's organization before the path is built. The finally
							// block clears it so it cannot carry into the next record.
							InstanceConfig.setCurrentOrganizationId(access.getOrgId());
							try {
								String projectRepo = handle.resolvePath(InstanceConfig.getCurrentOrganization().getRepositoryFolder());
								File target = new File(projectRepo, accessPath);
								// The delete result is ignored. The record is removed below even
								// when the file is already gone or the project is not found.
								target.delete();
							} finally {
								InstanceConfig.setCurrentOrganizationId(null);
							}
						}
						TwProjectAccessDAO.delete(access);
					}
					transaction.commit();
					committed = true;
					
					Object minLastAccess = session.createQuery("select min(" 
							+ "lastAccess"
							+ ") from " + TwProjectAccess.class.getName()).uniqueResult();
					if (minLastAccess != null) {
						//find delay by querying min(lastAccess)
						delayTime = IDLE_TIMEOUT_MS - (System.currentTimeMillis() 
								- ((Number) minLastAccess).longValue());
						delayTime += 10 * 1000; //add 10s for adjust timing
						if (delayTime < 60000L)
							delayTime = 60000L;
					}
				} finally {
					try {
						// Rollback runs only if commit was not reached. The session is closed in
						// every case.
						if (!committed)
							transaction.rollback();
					} finally {
						session.close();
					}
				}
				
				try {
					Thread.sleep(delayTime);
				} catch(InterruptedException ex) {
					Thread.currentThread().interrupt();
				}
			} catch(PersistentException | RuntimeException ex) {
				Log2.error(ex);
				try {
					Thread.sleep(60000L);
				} catch(InterruptedException ex2) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}
	
}
