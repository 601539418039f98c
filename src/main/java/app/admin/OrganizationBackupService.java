/*
 * Admin handler that backs up one organization, chosen by domain, into a folder under the data
 * directory. It exports the organization's database rows and then its projects. In archive mode it
 * also sets the organization's expiry date to the current time. Any earlier backup folder is
 * renamed with its last-modified time. A feature flag for the domain is set during the work and
 * removed afterwards. The outcome goes to ProgressReporter: 'r' or the archived path on success,
 * 'b' (archive) or 'p' (plain) on failure; the handler itself returns null on every path.
 */
package app.admin;

import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPOrganizationDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.shared.admin.AdDatabaseSettingDTO;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.config.AccessChecker;
import app.config.ProgressReporter;
import app.database.DatabaseExporter;
import app.export.ExportOptions;
import app.export.ProjectExporter;
import app.project.DatabaseSetup;
import app.project.InstanceConfig;

import core.log.Log2;
import lib.xml.DataDocument;
import lib.xml.XmlElement;

import app.handler.HandlerException;
import app.handler.RequestHandler;

public class OrganizationBackupService implements RequestHandler {

	@Override
	public DataDocument handle(HttpServletRequest request, HttpServletResponse response, DataDocument input) throws HandlerException {
		XmlElement data = input.getRoot();
		String domain = data.getAttribute("domain");
		boolean archive = data.getBoolean("archive");
		boolean backupRepo = data.getBoolean("contentRepository", true);
		Log2.error("backup: " + domain + "; archive=" + archive);

		VPOrganization org = null;
		try {
			org = VPOrganizationDAO.loadByDomain(domain);
		} catch (PersistentException e) {
			Log2.error(e);
		}
		boolean success = false;
		File backupFolder = null;
		// A domain that does not resolve to a direct child of the organization folder clears org,
		// so the request falls through to the failure report without touching any files.
		if (org != null) {
			try {
				backupFolder = getOrganizationFolder(domain);
			} catch (IllegalArgumentException e) {
				Log2.error(e);
				org = null;
			}
		}
		if (org != null) {
			InstanceConfig.getInstance().addFeatureFlag(domain);
			InstanceConfig.setCurrentOrganizationId(org.getId());
			// Frees the plain domain name for this run by renaming the previous backup to
			// domain_yyyyMMddHHmm of its last-modified time, e.g. acme last changed at 14:05
			// becomes acme_<yyyyMMdd>1405.
			if (backupFolder.exists()) {
				Date lastModified = new Date(backupFolder.lastModified());
				backupFolder.renameTo(new File(backupFolder.getParentFile(), 
						domain + "_" + new SimpleDateFormat("yyyyMMddHHmm").format(lastModified)));
			}
			
			AdDatabaseSettingDTO settings = DatabaseSetup.getSettings();
			// Only a warning: the export still runs against whatever database type is configured.
			if (settings.getDbType().intValue() != 2) {
				Log2.warn("[BackupOrganizationService] db type is not MySQL");
			}
			String portStr = settings.getDbPort();
			
			try {
				backupFolder.mkdirs();
				// A null or empty port setting falls back to 3306; a non-numeric port throws
				// NumberFormatException, which the IOException handler does not catch.
				int dbPort = portStr != null && portStr.length() != 0 ? Integer.parseInt(portStr) : 3306;
				new DatabaseExporter().export(settings.getDbHost(), dbPort, settings.getDbName(), settings.getDbUser(), settings.getDbPassword(), backupFolder, org.getId());
			} catch (IOException e) {
				// A failed database export stops the backup and reports the failure status.
				Log2.error(e);
				InstanceConfig.getInstance().removeFeatureFlag(domain);
				ProgressReporter.getInstance().report(domain, archive ? 'b' : 'p');
				return null;
			}
			ProjectExporter exporter = new ProjectExporter();
			if (archive) {
				Log2.error("Export by moving project dir");
				// Only archive mode switches the exporter to move project directories; a plain
				// backup leaves that setting at its default.
				exporter.setMoveProjectDir(true);
			}
			exporter.export(new ExportOptions(request.getSession().getServletContext().getRealPath("/"), false, null, true, backupRepo));
			if (archive) {
				PersistentTransaction persistentTransaction = null;
				try {
					persistentTransaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
					// The organization is reloaded by id inside the new transaction before its
					// expiry is set to now, so the save applies to the copy from this session.
					org = VPOrganizationDAO.loadVPOrganizationByORMID(org.getId());
					org.setExpiryDate(new Timestamp(System.currentTimeMillis()));
					VPOrganizationDAO.save(org);
					persistentTransaction.commit();
					success = true;
				} catch (Throwable e1) {
					Log2.error(e1);
					if (persistentTransaction != null) {
						try {
							persistentTransaction.rollback();
						} catch (PersistentException e) {
							Log2.info(e);
						}
					}
				}
			} else {
				success = true;
			}
			InstanceConfig.getInstance().removeFeatureFlag(domain);
		}
		
		if (success) {	
			if (archive) {		
				ProgressReporter.getInstance().reportArchived(domain, backupFolder.getAbsolutePath());
			} else {
				ProgressReporter.getInstance().report(domain, 'r');
			}
		} else {
			ProgressReporter.getInstance().report(domain, archive ? 'b' : 'p');
		}
		return null;
	}
	
	/**
	 * Builds <dataDir>/instance/organization/<domain> and checks, using canonical paths, that its
	 * parent is exactly the organization base folder. A domain such as ../x or a/b resolves to
	 * another parent and is rejected with IllegalArgumentException, as is one whose canonical path
	 * cannot be computed.
	 */
	public static File getOrganizationFolder(String domain) {
		File folder = new File(AccessChecker.getInstance().getConfig().getDataDir(), "/instance/organization/" + domain);
		try {
			File base = new File(AccessChecker.getInstance().getConfig().getDataDir(), "/instance/organization").getCanonicalFile();
			if (!base.equals(folder.getCanonicalFile().getParentFile())) {
				throw new IllegalArgumentException("invalid organization domain: " + domain);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("invalid organization domain: " + domain, e);
		}
		return folder;
	}
}
