/*
 * Restores an organization from a backup folder and then points its content at the organization's
 * new domain. With a token, an uploaded folder under a fixed temporary base replaces the domain's
 * backup folder, and any existing one is renamed aside with a timestamp; without a token, the
 * backup folder must already exist. The handler deletes any single existing record for the domain,
 * creates the organization again and calls restoreOrganization, which reads the archive, rewrites
 * settings, resets users and roles and renames the folder to a _restored name. A progress code is
 * reported either way, and on success diagram revisions and book asset configs get their https
 * host rewritten.
 */
package app.admin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vp.vpserver.server.admin.rest.MemberResource;
import com.vp.vpserver.server.diagram.rest.WDAssetResource;
import com.vp.vpserver.server.diagram.rest.WDProjectResource;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectCriteria;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPOrganizationCriteria;
import com.vp.vpserver.server.model.VPOrganizationDAO;
import com.vp.vpserver.server.model.VPRole;
import com.vp.vpserver.server.model.VPRoleDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserDAO;
import com.vp.vpserver.server.model.VPUserInfo;
import com.vp.vpserver.server.model.VPUserInfoDAO;
import com.vp.vpserver.server.model.WebAsset;
import com.vp.vpserver.server.model.WebAssetCriteria;
import com.vp.vpserver.server.model.WebDiagramCriteria;
import com.vp.vpserver.server.model.WebDiagramRevisionCriteria;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.criterion.Projections;
import org.orm.PersistentException;

import app.config.OrganizationManager;
import app.config.ProgressReporter;
import app.config.IdSequence;

import app.project.FileOps;
import app.project.InstanceConfig;
import app.project.UserLookup;

import app.publish.CacheRefresher;

import app.archive.ArchiveReader;
import app.archive.RestoreMetadata;

import app.handler.HandlerException;
import app.handler.RequestHandler;

import core.log.Log2;
import common.diagram.DiagramXmlCodec;
import lib.diagram.Url;
import lib.io.FileCopier;
import lib.xml.DataDocument;
import lib.xml.XmlElement;

/*
					Restore organization service
 */



public class RestoreOrganizationService implements RequestHandler {
	
	
	
	@Override
	public DataDocument handle(HttpServletRequest request, HttpServletResponse response, DataDocument dataDoc) throws HandlerException {
		XmlElement input = dataDoc.getRoot();
		
		String workspaceId = input.getAttribute("workspaceId");
		String oldDomain = input.getAttribute("oldDomain");
		String domain = input.getAttribute("domain");
		String name = input.getAttribute("name");
		String token = input.getAttribute("token");
		boolean academicOrg = input.getBoolean("academic", false);
		
		// Defaults to true and is passed through to the archive reader.
		boolean contentRepository = input.getBoolean("contentRepository", true);
		int orgId = input.getInt("orgId");

		boolean b = true;
		
		// The backup folder depends only on the new domain; it serves as both the target for an
		// upload and the source for the restore.
		File folder = OrganizationBackupService.getOrganizationFolder(domain);
		if (token != null) {
			if(!folder.getParentFile().exists()) {
				// The parent is created so the rename or copy of the upload has a place to land.
				folder.getParentFile().mkdirs();
			}
			File webTmpBase = new File("/www/vpository/tmp");
			File webTmpFolder = new File(webTmpBase, token);
			Log2.info("[RestoreOrganizationService] restore " + webTmpFolder.getAbsolutePath());
			
			// Both checks compare canonical paths: the token must resolve to a child of the
			// temporary base, and the domain plus an underscore must resolve to a child of the
			// backups parent, so values containing .. or separators that climb out set b to false.
			if(!isWithin(webTmpBase, webTmpFolder) || !isWithin(folder.getParentFile(), new File(folder.getParentFile(), domain + "_"))) {
				Log2.debug("Invalid restore source: '" + webTmpFolder.getAbsolutePath() + "'");
				b = false;
			}
			
	        if (b && folder.exists()) {
				Date d = new Date(folder.lastModified());
				// An existing folder is renamed to the domain, an underscore and its last-modified
				// time as yyyyMMddHHmm; if that rename fails, the old folder is deleted instead.
				if(!folder.renameTo(new File(folder.getParentFile(), domain + "_" + new SimpleDateFormat("yyyyMMddHHmm").format(d)))) {
					FileOps.deleteDirectory(folder);
				}
	        }
	        if(b) {
				// A rename is tried first; if it fails, for example across file systems, the
				// upload is copied and then removed.
				if(!webTmpFolder.renameTo(folder)) {
					FileOps.copyDirectory(webTmpFolder, folder);
					FileOps.deleteDirectory(webTmpFolder);
				}
	        }
		} else {
			if (!folder.exists() || !folder.isDirectory()) {
				Log2.debug("Restore folder not found: '" + folder.getAbsolutePath() + "'");
				b = false;
			}
		}
		
		if (b) {
			try {
				VPOrganizationCriteria crit = new VPOrganizationCriteria();
				crit.domain.eq(domain);
				crit.setProjection(Projections.rowCount());
				// One existing record for the domain is deleted so it can be created again; two or
				// more abort the restore through the catch below.
				int rowCount = ((Number)crit.uniqueResult()).intValue();
				if(rowCount == 1) {
					VPOrganizationDAO.delete(VPOrganizationDAO.loadByDomain(domain));
				}else if(rowCount > 1) {
					throw new Exception("Domain "+domain+" exists in multiple records");
				}
				
				OrganizationManager mgr = new OrganizationManager();
				// Only the id, name, domain, workspace id and academic flag come from the request;
				// the other options are fixed.
				mgr.createOrganization(orgId, name, domain, workspaceId, null, null, false, null, null, null, false, null, false, academicOrg, false, 0L, null);
				// The owner details are all null, so restoreOrganization fails unless the archive
				// already contains a manager.
				b = restoreOrganization(domain, folder, orgId, null, null, null, null, contentRepository);
			}catch (Throwable e) {
				b = false;
				Log2.debug(e);
			}
		}
		// One fixed code is reported for success and another for failure, cast to a char for the
		// progress reporter.
		int finalCode = b ? 114 : 104;
		ProgressReporter.getInstance().report(domain, (char)finalCode);

		if(b) {
			// replace the old domain in the diagram revision contents
			try {
				WebDiagramCriteria crit = new WebDiagramCriteria();
				crit.orgId.eq(orgId);
				// Diagrams with status 2 are skipped; four columns are projected, so each row is
				// an Object array in projection order.
				crit.status.ne((short) 2);
				crit.setProjection(Projections.projectionList()
						.add(Projections.property("Id"))
						.add(Projections.property("diagramId"))
						.add(Projections.property("projectId"))
						.add(Projections.property("kind"))
					);
				@SuppressWarnings("rawtypes")
				Collection diags = crit.list();
				if(diags != null && diags.size() > 0) {
					// Projects are loaded once into a map keyed by project id, so no further query
					// is needed per diagram row.
					Map<Integer, TWProject> projectMap = new HashMap<Integer, TWProject>();
					TWProjectCriteria projCrit = new TWProjectCriteria();
					projCrit.orgId.eq(orgId);
					TWProject[] projs = projCrit.listTWProject();
					for(TWProject p : projs) {
						projectMap.put(p.getProjectId(), p);
					}
					
					LinkedHashMap<Url, Url> urlMap = new LinkedHashMap<Url, Url>();
					// Only the scheme-and-host prefix is remapped, from the old domain to the new
					// one.
					urlMap.put(new Url("https://"+oldDomain), new Url("https://"+domain));
					
					@SuppressWarnings("rawtypes")
					Iterator itor = diags.iterator();
					while(itor.hasNext()) {
						Object[] vals = (Object[])itor.next();
						int id = ((Number)vals[0]).intValue();
						int demonId = ((Number)vals[1]).intValue();
						int projectId = ((Number)vals[2]).intValue();
						short kind = ((Number)vals[3]).shortValue();
						// A diagram whose project is not in the map gets a null project and is
						// still processed; the error log labels that case Draft.
						TWProject proj = projectMap.get(projectId);
						// Diagrams in deleted projects are left as they are.
						if(proj != null && proj.getDeleted()) {
							continue;
						}
						
						WebDiagramRevisionCriteria rcrit = new WebDiagramRevisionCriteria();
						rcrit.diagramId.eq(id);
						rcrit.setProjection(Projections.projectionList().add(Projections.property("revision")));
						@SuppressWarnings("rawtypes")
						Iterator revItor = rcrit.list().iterator();
						while(revItor.hasNext()) {
							int revision = ((Number)revItor.next()).intValue();
							// Each revision is handled on its own, so one unreadable revision is
							// logged and the rest go on.
							try {
								String xml = WDProjectResource.loadDiagramContent(proj, demonId, revision);
								if(xml.length() == 0) {
									throw new Exception("Invalid diagram revision file: no-length.");
								}
								String newVal = DiagramXmlCodec.remap(xml, null, null, urlMap);
								// Content is written back only when remapping changed it, so
								// unaffected revisions are not rewritten.
								if(newVal != null && !newVal.equals(xml)) {
									WDProjectResource.saveDiagramContent(newVal, proj, demonId, revision, kind);
								}
								
							} catch (Throwable e) {
								Log2.error("Failed to read diagram revision content: "+orgId+", "+(proj == null ? "Draft" : ""+proj.getId())+", "+id+", "+revision);
								Log2.debug(e);
							}
						}
						
					}

				}
				
				
				// point the published content of book assets to the new domain
				WebAssetCriteria assetCrit = new WebAssetCriteria();
				// Only assets of type book are examined.
				assetCrit.orgId.eq(orgId);
				assetCrit.type.eq("book");
				WebAsset[] assets = assetCrit.listWebAsset();
				for(WebAsset a : assets) {
					File assetFile = WDAssetResource.getAssetFile(a.getAssetId(), true);
					boolean updated = false;
					String content = FileCopier.readString(assetFile);
					JsonObject config = new JsonParser().parse(content).getAsJsonObject();
					if(config.has("publishContent")) {
						JsonObject pubInfo = config.get("publishContent").getAsJsonObject();
						String[] pathNames = { "content", "thumbnail" };
						for(String fieldName : pathNames) {
							if(pubInfo.has(fieldName)) {
								String path = pubInfo.get(fieldName).getAsString();
								String httpHost = "https://";
								if(path.startsWith(httpHost)) {
									// Looks for the first slash after the host, starting one
									// character past the scheme; the host is replaced by the new
									// domain and the path is kept, so scheme, old host, /pub/a
									// becomes scheme, new domain, /pub/a.
									int firstSlash = path.indexOf("/", httpHost.length()+1);
									path = httpHost+domain+path.substring(firstSlash);
									pubInfo.addProperty(fieldName, path);
									updated = true;
								}
							}
						}
					}
					
					// The config is written back as UTF-8 JSON only when at least one field
					// changed.
					if(updated) {
						Gson gson = new Gson();
						FileCopier.writeBytes(assetFile, gson.toJson(config).getBytes("UTF-8"));
					}
				}
			}catch(Exception e) {
				// Failures during the domain rewrite are only logged; the restore itself has
				// already been reported as done.
				Log2.info(e);
			}
		}

		return null;
	}
	
	/**
	 * True only when f's canonical path lies below base's canonical path. A separator is added to
	 * base so that a sibling such as base2 does not match base, and base itself does not count. A
	 * canonicalization error gives false.
	 */
	private static boolean isWithin(File base, File f) {
		try {
			String basePath = base.getCanonicalPath();
			String path = f.getCanonicalPath();
			return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			Log2.debug(e);
			return false;
		}
	}
	
	/**
	 * Loads an archive folder into the current organization and returns whether the database part
	 * succeeded. The owner arguments are used only when the archive has no manager, and in that
	 * case ownerEmail is required. Any error skips the folder rename and the follow-up steps.
	 */
	public static boolean restoreOrganization(String domain, File folder, int orgId, String ownerLoginName, String ownerEmail, String ownerName, String ownerPassword, boolean contentRepository) {
		boolean b = true;
		
		ProgressReporter.getInstance().report(domain, 'g');
		boolean someUserManagerRole = false;
		RestoreMetadata metadata = null;
		try {
			VPServerDesignPersistentManager.instance().getSession().close();

			metadata = (new ArchiveReader()).read(folder, contentRepository);
			if(metadata.error != null) {
				throw new Exception(metadata.error);
			}

			IdSequence.setEnabled(true);
			
			VPUserCriteria crit = new VPUserCriteria();
			crit.managerRole.eq(true);
			crit.setProjection(Projections.rowCount());
			// Whether a manager already exists decides several branches below: whether the disk
			// limit and base URL come from the archive, and whether an owner is created.
			someUserManagerRole = ((Number)crit.uniqueResult()).intValue() > 0;

			if(!someUserManagerRole && ownerEmail == null) {
				throw new Exception("restore organization "+domain+", which not move from another cloud instance, but missing manager email");
			}

			VPOrganization org = InstanceConfig.getCurrentOrganization();
			
			// restore org meta
			if(metadata.createDate != null) {
				org.setCreateDate(metadata.createDate);
				
				if(someUserManagerRole) {
					org.setDiskUsageLimit(metadata.diskUsageLimit);
				}
	
				// set expiry
				Calendar cal = Calendar.getInstance();
				// The default expiry is 90 days from now, moved to the end of that day. Without a
				// serial number this default is always used; with one, the archived expiry is used
				// only when it is later.
				cal.add(Calendar.DATE, 90);
				OrganizationManager.setEndOfDay(cal);
				if(metadata.sn == null) {
					org.setExpiryDate(new Timestamp(cal.getTimeInMillis()));
				}else{
					if(metadata.expiryDate != null && metadata.expiryDate.getTime() > cal.getTimeInMillis()) {
						org.setExpiryDate(metadata.expiryDate);
					}else {
						org.setExpiryDate(new Timestamp(cal.getTimeInMillis()));
					}
				}
				
				org.setSn(metadata.sn);
				org.setProduct(metadata.product);
				org.setDocTemplateLastSyncAt(metadata.getDocTemplateLastSyncAt());
				
				org.setShowPaneDiagramNavigator(metadata.getShowPaneDiagramNavigator());
				org.setShowPaneModelExplorer(metadata.getShowPaneModelExplorer());
				org.setShowPaneClassRepository(metadata.getShowPaneClassRepository());
				org.setShowPaneLogicalView(metadata.getShowPaneLogicalView());
				org.setShowPaneDiagramBacklog(metadata.getShowPaneDiagramBacklog());
				// take over the archived base url only when a manager exists and it is not one of the hosted domains
				if(someUserManagerRole &&
						!metadata.getServerBaseUrl().matches("^https?:\\/\\/.*\\.samplestudio\\.example\\/$") &&
						!metadata.getServerBaseUrl().matches("^https?:\\/\\/.*\\.samplemirror\\.example\\/$")
				) {
					org.setServerBaseUrl(metadata.getServerBaseUrl());
				}
				
				org.setBefore141(metadata.getBefore141());
				org.setAllowCreateProject(metadata.getAllowCreateProject());
				org.setAllowCreateMember(metadata.getAllowCreateMember());
				org.setConfirmationToken(metadata.getConfirmationToken());
				org.setSupportGoogleAccount(metadata.getSupportGoogleAccount());
				org.setEvaluationExpiryDate(metadata.getEvaluationExpiryDate());
				org.setVpDesktopOptions(metadata.getVpDesktopOptions());
				// type 1: online academic
				if(org.getType() != null && org.getType().shortValue() == 1 || metadata.getType() != null && metadata.getType().shortValue() == 1) {
					org.setType((short) 1);
				}else {
					org.setType(metadata.getType());
				}
				org.setRestrictedEmailDomains(metadata.getRestrictedEmailDomains());
				
				// A null archived workspace id keeps the one set when the organization was
				// created.
				if (metadata.getWorkspaceId() != null) {
					org.setWorkspaceId(metadata.getWorkspaceId());
				}
				
				org.setActivateDate(metadata.getActivateDate());
				org.setLockEndDate(metadata.getLockEndDate());
				org.setCsAccountEmail(metadata.getCsAccountEmail());

				org.setCurrentOnlineStorageUsage(metadata.getCurrentOnlineStorageUsage());
				org.setOnlineStorageUsageLimit(metadata.getOnlineStorageUsageLimit());

			}
			// Runs even when the archive has no metadata, so the upgrade-pending flag is always
			// cleared.
			org.setUpgradePending(false);
			VPOrganizationDAO.save(org);
			
			// restore User object
			
			final VPRole userRole = VPRoleDAO.loadVPRoleByQuery("Name='User'", null);
			VPUser[] originMembers = VPUserDAO.listVPUserByQuery(null, null);
			for(VPUser u : originMembers) {
				// Admin and system-admin users are deleted together with their info row; every
				// other user is moved to the User role if not already in it.
				if(u.getAdminRole() || u.getAdminSystem()) {
					VPUserInfo info = u.getInfo();
					Log2.debug("delete user '"+(info == null ? null : info.getName())+"' ("+(info == null ? null : info.getEmail())+") in org #"+orgId+" because who is AdminRole/AdminSystem");
					
					// delete the user
					VPUserDAO.deleteAndDissociate(u);
					if(info != null) {
						VPUserInfoDAO.delete(info);
					}
				}else{
					if(u.getvPRole().getId() != userRole.getId()) {
						Log2.debug("move user '"+u.getInfo().getName()+"' ("+u.getInfo().getEmail()+") in org #"+orgId+" to default user role");
						u.setvPRole(userRole);
						VPUserDAO.save(u);
					}
				}
			}
			
			// remove custom roles
			VPRole[] customRoles = VPRoleDAO.listVPRoleByQuery(null, null);
			for(VPRole r : customRoles) {
				// Every role except the loaded User role is deleted.
				if(r == userRole) {
					continue;
				}
				Log2.debug("delete role '"+r.getName()+" in org #"+orgId);
				VPRoleDAO.deleteAndDissociate(r);
			}
			
			// fix project lastTermDeletedAt value
			final long now = System.currentTimeMillis();
			TWProjectCriteria projCrit = new TWProjectCriteria();
			projCrit.Deleted.eq(false);
			projCrit.UeXceler.eq(true);
			TWProject[] projs = projCrit.listTWProject();
			for(TWProject p : projs) {
				// Every non-deleted project with the UeXceler flag gets the same current
				// timestamp.
				p.setLastTermDeletedAt(now);
				TWProjectDAO.save(p);
			}
			
			if(!someUserManagerRole) {
				// create new owner user
				VPUser mgr = UserLookup.findByEmail(ownerEmail);
				if(mgr == null) {
					mgr = OrganizationManager.createUser(ownerLoginName, ownerEmail, ownerName, ownerPassword, userRole, null, false);
				}else{
					mgr.setManagerRole(true);
				}
				VPUserDAO.save(mgr);
			}
		} catch (Throwable e) {
			Log2.debug(e);
			Log2.error("Error on restore organization ("+domain+").");
			b = false;
		}
		
		if(b) {
	        // rename folder
	        File restoredFolder = new File(folder.getParentFile(), domain+"_restored");
			if (isWithin(folder.getParentFile(), restoredFolder)) {
				if (restoredFolder.exists()) {
					Date d = new Date(restoredFolder.lastModified());
					if(!restoredFolder.renameTo(new File(restoredFolder.getParentFile(), restoredFolder.getName() + "_" + new SimpleDateFormat("yyyyMMddHHmm").format(d)))) {
						FileOps.deleteDirectory(restoredFolder);
					}
				}
				folder.renameTo(restoredFolder);
			} else {
				Log2.error("Invalid restored folder for organization ("+domain+").");
			}

			// With a manager and a positive archived usage, that value is stored directly;
			// otherwise the session is closed and all disk usage is recalculated.
			if(someUserManagerRole && metadata.currentDiskUsage > 0) {
				try {
					// keep the disk usage recorded in the archive
					VPOrganization org = InstanceConfig.getCurrentOrganization();
					org.setCurrentDiskUsage(metadata.currentDiskUsage);
					VPOrganizationDAO.save(org);
				} catch (PersistentException e) {
					Log2.debug(e);
				}
			}else {
				try {
					VPServerDesignPersistentManager.instance().getSession().close();
				} catch (PersistentException e) {
					Log2.info(e);
				}
				
				InstanceConfig.getInstance().getEmbeddedServer().recalculateAllDiskUsage(true);
				
			}
			try {
				// update Licence Status
				MemberResource.updateLicenseImpl(null);
			} catch (Throwable e) {
				String msg = e.getMessage();
				// The "No user found." message counts as expected and is not logged.
				if(!"No user found.".equals(msg)) {
					Log2.info(e);
				}
			}

			// refresh cache
			CacheRefresher.getInstance().refresh();

		}

		// Reflects the database restore; the later folder rename and disk-usage steps do not
		// change it.
		return b;
	}

}
