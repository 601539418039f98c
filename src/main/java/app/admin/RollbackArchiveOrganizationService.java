/*
 * Undoes the archiving of an organization. It sets the expiry from the request inside a
 * transaction that locks the row, then, if a flag file shows the projects were moved out, moves
 * the exported projects folder back. The database change is committed before any file work, so a
 * failed move leaves the new expiry in place and only the success attribute on the
 * RollbackArchiveOrganizationResult reply shows the failure.
 */
package app.admin;

import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPOrganizationDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.LockMode;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.PersistentTransaction;

import app.config.AccessChecker;

import app.handler.HandlerException;
import app.handler.RequestHandler;

import core.log.Log2;
import lib.xml.DataDocument;
import lib.xml.XmlElement;
import lib.xml.XmlReader;

public class RollbackArchiveOrganizationService implements RequestHandler {

	@Override
	public DataDocument handle(HttpServletRequest request, HttpServletResponse response, DataDocument dataDoc) throws HandlerException {
		XmlElement input = dataDoc.getRoot();
		
		int orgId = input.getInt("orgId");
		// The expiry is read as milliseconds since the epoch.
		Timestamp expiryDate = new Timestamp(input.getLong("expiryDate"));
		
		boolean success = false;
		PersistentTransaction t = null;
		try {
			VPOrganization org = VPOrganizationDAO.loadVPOrganizationByORMID(orgId);
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			
			t = session.beginTransaction();
			// Refreshing inside the transaction takes a pessimistic write lock and reloads the
			// row, so the expiry is set on current data.
			session.refresh(org, LockMode.PESSIMISTIC_WRITE);
			
			org.setExpiryDate(expiryDate);
			VPOrganizationDAO.save(org);
			
			t.commit();
			// Cleared so the catch below does not roll back a transaction that is already
			// committed.
			t = null;

			// If projects move out, move the original one
			File organizationFolder = new File(org.getRepositoryFolder());
			File projectsFolder = new File(organizationFolder, "Projects");
			File moveFlag = new File(projectsFolder, "projects_moved.txt");
			if(moveFlag.exists()) {
				File instanceFolder = new File(AccessChecker.getInstance().getConfig().getDataDir(), "instance/organization/" + org.getDomain());
				File exportedFolder = new File(instanceFolder, "Projects_for_export");
				// The flag is deleted first, then Projects. File.delete removes only an empty
				// directory, so the move happens only when Projects is empty. If a later step
				// fails, Projects and the flag are put back.
				if(exportedFolder.exists() && moveFlag.delete()) {
					try {
						if(projectsFolder.delete()) {
							Files.move(exportedFolder.toPath(), projectsFolder.toPath(), StandardCopyOption.ATOMIC_MOVE);
						} else {
							// Projects could not be deleted, for example because it still holds
							// files, so the flag is recreated and the state stays as before.
							moveFlag.createNewFile();
							Log2.warn("Failed to restore projects folder");
						}
					} catch (IOException e) {
						projectsFolder.mkdirs();
						moveFlag.createNewFile();
						// Rethrowing leaves success false.
						throw e;
					}
				} else {
					// Also reached when the exported folder is missing; in that case the flag is
					// not deleted.
					Log2.warn("Failed to restore projects folder");
				}
			}

			success = true;
		} catch (Throwable e) {
			Log2.warn("Failed to roll back archive of organization " + orgId + ": " + e);
			Log2.debug(e);
			if(t != null) {
				try {
					t.rollback();
				} catch (PersistentException e1) {
					Log2.info(e1);
				}
			}
		}
		
		XmlReader r = new XmlReader();
		DataDocument doc = r.newDocument();
		XmlElement root = doc.createRoot("RollbackArchiveOrganizationResult");
		root.setAttribute("success", success);

		return doc;
	}
}
