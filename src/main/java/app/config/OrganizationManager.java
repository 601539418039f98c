/*
 * Creates, deletes and measures organizations and their users. createOrganization saves the
 * organization record, makes it current and creates its first administrator through createUser,
 * which grants manager permissions and optionally renews a license. deleteOrganization removes
 * matching backup folders, then runs OrganizationCleanup and deletes the repository folder and
 * organization row inside one transaction. The quota and subscription checks read the organization
 * that InstanceConfig holds as current, so callers must switch to the right organization first.
 * lockOrganization and unlockOrganization persist a lock end date on a given organization.
 */
package app.config;

import com.vp.vpserver.client.rpc.DiskUsageException;
import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPOrganizationCriteria;
import com.vp.vpserver.server.model.VPOrganizationDAO;
import com.vp.vpserver.server.model.VPRole;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserDAO;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.hibernate.criterion.Projections;
import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.admin.OrganizationBackupService;
import app.session.AuthHelper;
import app.cleanup.OrganizationCleanup;
import app.command.Signatures;
import app.command.UserManager;
import app.notify.AuthorLookupMapper;
import app.project.FileOps;
import app.project.GoogleAuthUtil;
import app.project.InstanceConfig;

import common.util.IdGenerator;
import core.log.Log2;
import lib.units.SizeUnits;

/**
 * Organization management functions including create user, subscription, 
 * quota management and others
 */
public class OrganizationManager {

	/**
	 * Days until expiry for a new organization whose password type is not email; email types get
	 * ACTIVATED_EXPIRY_DAYS and an activation date equal to the creation date.
	 */
	public final static int DEFAULT_EXPIRY_DAYS = 30;
	public final static int ACTIVATED_EXPIRY_DAYS = 90;
	public final static String PRODUCT_CODE = "vpuml";
	
	/**
	 * Tiers returned by getDiskUsageTier, ordered by quota size; TIER_UNLIMITED is returned
	 * outside cloud or embedded mode and for a negative limit.
	 */
	public final static short TIER_UNLIMITED = 0;
	public final static short TIER_SMALL = 1;
	public final static short TIER_MEDIUM = 2;
	public final static short TIER_LARGE = 3;
	public final static short TIER_XLARGE = 4;
	
	public final static short TYPE_STANDARD = 1; // paid or restricted subscription
	public final static short TYPE_TRIAL = 2; // for no expiry trial
	
	/**
	 * Equals 100 × BYTES_PER_MB, i.e. 100 MB in bytes.
	 */
	public final static long DEFAULT_DISK_QUOTA = 104857600L;
	public final static long BYTES_PER_MB = 1048576;
	
	/**
	 * set the time part to 23:59:59.000
	 */
	public static void setEndOfDay(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 0);
	}	
	
	/**
	 * Saves the organization with the caller's id, then creates the first user only when
	 * adminEmail is non-null. It returns true whatever VPOrganizationDAO.save reports, and a
	 * PersistentException from saving propagates. On return, the current organization is orgId and
	 * IdSequence has been set to disabled.
	 */
	public boolean createOrganization(int orgId, String name, String domain, 
			String workspaceId, String adminName, String adminEmail, boolean pwdTypeEmail, String usrpwd, String googleLinkedEmail, 
			String license, boolean isActive, String product, boolean restricted, boolean paid, boolean trialNoExpire, long expiryDate, 
			List<String> allowedEmailDomains) throws PersistentException {
		File repositoryRoot = AccessChecker.getInstance().getConfig().getRepositoryRoot();
		VPOrganization vo = VPOrganizationDAO.createVPOrganization();
		Calendar now = Calendar.getInstance();
		vo.setCreateDate(new Timestamp(now.getTimeInMillis()));
		if (pwdTypeEmail) {
			vo.setActivateDate(vo.getCreateDate());
		}
		// Expiry is now plus 30 or 90 days at 23:59:59, e.g. created on the 1st of a 31-day month
		// with pwdTypeEmail false gives the 31st at 23:59:59.
		int expiryDays = pwdTypeEmail ? ACTIVATED_EXPIRY_DAYS : DEFAULT_EXPIRY_DAYS;
		now.add(Calendar.DAY_OF_MONTH, expiryDays);
		setEndOfDay(now);
		vo.setExpiryDate(new Timestamp(now.getTimeInMillis()));
		vo.setName(name);
		vo.setDomain(domain);
		vo.setWorkspaceId(workspaceId);
		vo.setServerBaseUrl("https://" + domain + "/");
		vo.setProduct(product);
		vo.setRepositoryFolder(new File(repositoryRoot, domain).getAbsolutePath());
		vo.setCurrentDiskUsage(SizeUnits.toKilobytes(2048L));
		vo.setId(orgId);
		// paid or restricted takes precedence over trialNoExpire; with none of the three the type
		// is left unset.
		if (paid || restricted) {
			vo.setType(TYPE_STANDARD);
		} else if (trialNoExpire) {
			vo.setType(TYPE_TRIAL);
		}
		// Restricted organizations replace the computed expiry with the caller's expiryDate and
		// store allowed email domains comma-joined, e.g. [x, y] gives "x,y"; an empty list stores
		// an empty string.
		if (restricted) {
			vo.setExpiryDate(new Timestamp(expiryDate));
			StringBuffer sb = new StringBuffer();
			for(int i  = 0; i < allowedEmailDomains.size(); i++) {
				String emailDomain = allowedEmailDomains.get(i);
				if (i > 0) { 
					sb.append(","); 
				}
				sb.append(emailDomain);
			}
			vo.setRestrictedEmailDomains(sb.toString());
			vo.setEvaluationExpiryDate(null);
		} else { // support eval
			// Non-restricted organizations get an evaluation expiry value signed over the
			// organization name, so it depends on name being set before this line.
			vo.setEvaluationExpiryDate(Signatures.sign(vo.getName(), 17164671205000L));
		}
		boolean result = VPOrganizationDAO.save(vo);
		Log2.info("create organization: " + orgId + ", " + name + ", " + domain + " === " + result);
		
		// Makes the new organization current so the administrator created below is stored in its
		// context.
		InstanceConfig.setCurrentOrganizationId(orgId);
		IdSequence.setEnabled(false); 
		if (adminEmail != null) {
			AuthHelper verifier = new AuthHelper();
			// The administrator's role is named "User", with the first two flags true and all
			// later flags false.
			VPUser u = createUser(adminName, adminEmail, usrpwd, googleLinkedEmail, verifier.createRole("User", null, true, true, false, false, false,
					false, false, false, false, false, false, false, false, false), license, isActive);
			Log2.info("create user: " + adminEmail + " === " + u.getId());
		}
		return true;
	}
	
	/**
	 * Builds and saves a user with manager permissions and active accounts for both client areas;
	 * the password string is stored exactly as passed. Only when isActive does license select a
	 * renewal call: forms, tabular and infoart each have their own, and anything else, including
	 * null, uses refreshOnlineLicense. After saving, AuthorLookupMapper is refreshed so lookups
	 * include the new user.
	 */
	public static VPUser createUser(String username, String email, String sysPassDES, String googleLinkedEmail, VPRole vPRole, 
			String license, boolean isActive) throws PersistentException {
		VPUser vPUser = UserManager.createUser(email);
		vPUser.getInfo().setName(username);
		vPUser.setPassword(sysPassDES);
		vPUser.setSystemUser(false);
		vPUser.getInfo().setActive(true);
		vPUser.getInfo().setModifiedAt(System.currentTimeMillis());
		vPUser.getInfo().setUserInfoId(IdSequence.getInstance().nextId());
		
		// Google linking runs only for a non-empty linked email; null and empty strings are
		// skipped.
		if(googleLinkedEmail != null && googleLinkedEmail.length() > 0) {
			GoogleAuthUtil.linkGoogleAccount(vPUser, googleLinkedEmail);
		}
		
		vPUser.setvPRole(vPRole);
		vPUser.setAdminSystem(false);
		vPUser.setAdminRole(false);
		vPUser.setAccessTeamwork(true);
		vPUser.setTwActive(true);
		vPUser.setTwId(IdGenerator.generate());
		vPUser.setDefaultAuthentication(true);
		vPUser.setLdapAuthentication(false);
	     
		vPUser.setAccessElaborview(true);
		vPUser.setEvActive(true);
		vPUser.setEvProjectOwner(true);
		vPUser.setEvReviewer(true);
		vPUser.setEvProjectOwnerEmailNotify(true);
		vPUser.setEvReviewerEmailNotify(true);
		
		grantManagerPermissions(vPUser);
		// The client evaluation value is signed over twId, so setTwId must run before this line.
		vPUser.setClientEvalExpiryDate(Signatures.sign(vPUser.getTwId(), 17164671205000L));
		
		if (isActive) {
			if ("forms".equals(license)) {
				UserManager.renewLicense(vPUser);
			} else if ("tabular".equals(license)) {
				UserManager.renewOnlineLicense(vPUser);
			} else if ("infoart".equals(license)) {
				UserManager.resetOnlineLicense(vPUser);
			} else {
				UserManager.refreshOnlineLicense(vPUser);
			}
		}
		VPUserDAO.save(vPUser);
		AuthorLookupMapper.refresh();
		return vPUser;
	}

	/**
	 * Sets fifteen permission flags to true on the given user without saving it; createUser
	 * persists the user afterwards.
	 */
	public static void grantManagerPermissions(VPUser vPUser) {
		vPUser.setCreateUser(true);
		vPUser.setUpdateUser(true);
		vPUser.setDeleteUser(true);
		vPUser.setCreateTWProject(true);
		vPUser.setUpdateTWProject(true);
		vPUser.setDeleteTWProject(true);
		vPUser.setManagerRole(true);
		vPUser.setConfigUxStatus(true);
		vPUser.setManageTaskPoolStatus(true);
		vPUser.setManageTaskTag(true);
		vPUser.setManageJITWorkItems(true);
		vPUser.setManagePlugins(true);
		vPUser.setManageTemplateProjects(true);
		vPUser.setManageProcessBlueprint(true);
		vPUser.setCustomProcessCanvas(true);
	}
	
	/**
	 * Returns true when no organization row has this id, or after every deletion commits, and
	 * false when the transaction fails and is rolled back. Errors while deleting backup folders
	 * are only logged and do not stop the database deletion.
	 */
	public boolean deleteOrganization(int orgId) {
		//load domain
		String domain = null;
		try {
			VPOrganizationCriteria criteria = new VPOrganizationCriteria();
			criteria.id.eq(orgId);
			// Fetches only the domain column, capped at one row, so a missing organization shows
			// up as a null domain.
			criteria.setProjection(Projections.property("domain"));
			criteria.setMaxResults(1);
			domain = (String) criteria.uniqueResult();
			if (domain == null) {
				Log2.warn("delete organization #" + orgId + ", but which does not exists");
				return true;
			}
		} catch (Throwable ex) {
			Log2.info(ex);
		}
		//delete backup folder
		try {
			// Deletes every directory next to the organization backup folder whose name is the
			// domain. This includes the copies renamed to domain_yyyyMMddHHmm by
			// OrganizationBackupService.
			File backupRoot = OrganizationBackupService.getOrganizationFolder(domain).getParentFile();
			File[] backups = backupRoot.exists() ? backupRoot.listFiles() : null;
			if (backups != null) {
				for(File backup : backups) {
					String backupName = backup.getName();
					// For domain acme, folders such as acme_old, acme_12345 or acmebackup are
					// kept, because the text after the underscore must be exactly twelve digits.
					if (backup.isDirectory() && (backupName.equals(domain) || (backupName.startsWith(domain + "_")
							&& backupName.substring(domain.length() + 1).matches("\\d{12}")))) {
						FileOps.deleteDirectory(backup);
					}
				}
			}
		} catch (Throwable ex) {
			Log2.error(ex);
		}
		//delete organization
		InstanceConfig.setCurrentOrganizationId(orgId);
		PersistentTransaction persistentTransaction = null;
		try {
			// The current session is closed first, so the transaction is begun on the session that
			// getSession returns after the organization was switched.
			VPServerDesignPersistentManager.instance().getSession().close();
			persistentTransaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			// Cleanup runs inside the transaction, so a later failure rolls back its database
			// changes; deleted repository files are not restored by the rollback.
			OrganizationCleanup.run();
			//delete repository
			VPOrganization org = InstanceConfig.getCurrentOrganization();
			// When no current organization resolves, the cleanup is still committed and true is
			// returned.
			if (org != null) {
				File repositoryFolder = new File(org.getRepositoryFolder());
				if (repositoryFolder.exists()) { 
					deleteRecursively(repositoryFolder);
					
				}
				VPOrganizationDAO.delete(org);
			}
			persistentTransaction.commit();
			return true;
		} catch (Throwable ex) {
			Log2.error(ex);
			if (persistentTransaction != null) {
				try {
					persistentTransaction.rollback();
				} catch (PersistentException e) {
					Log2.error(e);
				}
			}
			return false;
		}
	}
	
	/**
	 * Deletes children depth-first, then the folder itself; anything that cannot be deleted now is
	 * scheduled for deletion at JVM exit instead of raising an error.
	 */
	private void deleteRecursively(File f) {
		for(File c : f.listFiles()) {
			if (c.isDirectory()) {
				deleteRecursively(c);
			} else if (!c.delete()) {
				c.deleteOnExit();
			}
		}
		if (!f.delete()) {
			f.deleteOnExit();
		}
	}
	
	/**
	 * Unlimited outside cloud or embedded mode, or when the current organization's limit is
	 * negative; in cloud mode with no current organization the result is limited.
	 */
	public static boolean isDiskUsageUnlimited() {
		if (!InstanceConfig.isCloudOrEmbedded()){
			return true;
		}
		VPOrganization org = InstanceConfig.getCurrentOrganization();
		if (org != null && org.getDiskUsageLimit() < 0) { // unlimted
			return true;
		}
		return false;
	}
	
	/**
	 * Converts the limit to whole megabytes by integer division and buckets it: at most 1 is
	 * small, at most 6 medium, at most 11 large, above that xlarge. E.g. 5242880 bytes gives 5,
	 * TIER_MEDIUM, and 1.5 MB truncates to 1, TIER_SMALL. A current organization must be set,
	 * since only the unlimited check tolerates null.
	 */
	public static short getDiskUsageTier() {
		if (isDiskUsageUnlimited()){
			return TIER_UNLIMITED;
		}
		VPOrganization org = InstanceConfig.getCurrentOrganization();
		int diskQuotaInMb = (int) (org.getDiskUsageLimit() / BYTES_PER_MB);
		return diskQuotaInMb <= 1 ? TIER_SMALL : (diskQuotaInMb <= 6 ? TIER_MEDIUM : (
				diskQuotaInMb <= 11 ? TIER_LARGE : TIER_XLARGE));
	}
	
	/**
	 * get available disk space in bytes
	 */
	public static long getFreeDiskSpace() {
		VPOrganization org = InstanceConfig.getCurrentOrganization();
		// Clamped at zero, e.g. a 10 MB limit with 12 MB used gives 0 rather than -2 MB; with no
		// current organization the result is also 0.
		return Math.max(org != null ? org.getDiskUsageLimit() - org.getCurrentDiskUsage() : 0, 0);
	}
	
	/**
	 * check if the size is allowed to be uploaded. 
	 */
	public static void checkUploadAllowed(long deltaSize) throws DiskUsageException {
		// The expiry check runs first, so an expired organization is refused even for zero or
		// negative sizes. The message depends on whether this is the cloud primary organization,
		// then on whether a confirmation token is still set.
		String subscriptionIssue = null;
		if (InstanceConfig.getCurrentOrganization() != null && InstanceConfig.getCurrentOrganization().getExpiryDate().getTime() < System.currentTimeMillis()) {
			if (InstanceConfig.isCloudPrimaryOrg()) {
				subscriptionIssue = "academic partnership is ended";
			} else if (InstanceConfig.getCurrentOrganization().getConfirmationToken() == null) {
				subscriptionIssue = "subscription is ended:" + new SimpleDateFormat("yyyy-MM-dd").format(InstanceConfig.getCurrentOrganization().getExpiryDate());
			} else {
				subscriptionIssue = "email not confirm";
			}
		}
		if(subscriptionIssue != null) {
			throw new DiskUsageException(subscriptionIssue);
		}

		// Zero or negative deltas need no extra space and skip the quota check.
		if (deltaSize <= 0) {
			return;
		}
		// Free space alone decides: 0 free throws "no free space", and 3 MB free with a 4 MB delta
		// throws "not enough space".
		long freeSpace = getFreeDiskSpace();
		if(freeSpace <= 0) {
			throw new DiskUsageException("no free space");
		} else if (deltaSize > freeSpace) {
			throw new DiskUsageException("not enough space");
		}
	}
	
	/**
	 * Applies the same expiry check as checkUploadAllowed, then, for limited organizations, fails
	 * only when no space is free, since there is no size to compare.
	 */
	public static void checkDiskSpaceAvailable() throws DiskUsageException{
		String subscriptionIssue = null;
		if (InstanceConfig.getCurrentOrganization() != null && InstanceConfig.getCurrentOrganization().getExpiryDate().getTime() < System.currentTimeMillis()) {
			if (InstanceConfig.isCloudPrimaryOrg()) {
				subscriptionIssue = "academic partnership is ended";
			} else if (InstanceConfig.getCurrentOrganization().getConfirmationToken() == null) {
				subscriptionIssue = "subscription is ended:" + new SimpleDateFormat("yyyy-MM-dd").format(InstanceConfig.getCurrentOrganization().getExpiryDate());
			} else {
				subscriptionIssue = "email not confirm";
			}
		}
		if(subscriptionIssue != null){
			throw new DiskUsageException(subscriptionIssue);
		}

		if(!isDiskUsageUnlimited()) {
			long freeSpace = getFreeDiskSpace();
			if(freeSpace <= 0) {
				throw new DiskUsageException("no free space");
			} 
		}
	}
	
	/**
	 * Only extends a lock: it saves when there is no lock or the current end is earlier than the
	 * requested one. A null end defaults to fourteen days from now, whose 1209600000 ms product
	 * still fits in an int.
	 */
	public static void lockOrganization(VPOrganization org, Timestamp lockEndDate) throws PersistentException {
		if (lockEndDate == null) {
			lockEndDate = new Timestamp(System.currentTimeMillis() + 1000 * 3600 * 24 * 14); // 2 weeks
		}
		if(org.getLockEndDate() == null || org.getLockEndDate().before(lockEndDate)) {
			org.setLockEndDate(lockEndDate);
			VPOrganizationDAO.save(org);
		}
	}
	
	/**
	 * Clears the lock end date and saves, whatever the current lock state is.
	 */
	public static void unlockOrganization(VPOrganization org) throws PersistentException {
		org.setLockEndDate(null);
		VPOrganizationDAO.save(org);
	}
}
