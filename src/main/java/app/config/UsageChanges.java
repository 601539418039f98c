package app.config;

import com.vp.vpserver.server.model.VPOrganizationUsageChange;
import com.vp.vpserver.server.model.VPOrganizationUsageChangeDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWBranchDAO;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;

import java.io.File;
import java.util.List;

import org.hibernate.LockMode;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.PersistentTransaction;

import app.project.InstanceConfig;
import lib.naming.NameValidator;
import lib.units.SizeUnits;
import core.log.Log2;

/**
 * The work of the disk usage update tasks: the pending usage change rows of a trunk, a branch or
 * an organization summed by usage type and folded into the stored totals, and the size of
 * revision files on disk. Sizes are in KB as
 * the stored totals are.
 */
class UsageChanges
{
	/** Sums by usage type: project, publisher (selritia), files, tasifier, uexceler, forms. */
	long project, selritia, file, tasifier, uexceler, forms;
	/** Organization-level sums: disk usage and online storage. */
	long disk, onlineStorage;

	private List<?> rows;

	/**
	 * Reads the pending rows of a trunk, or of a branch, or (both null) of the organization.
	 */
	static UsageChanges load(String trunkTwId, String branchTwId) throws PersistentException
	{
		String hql = "from " + VPOrganizationUsageChange.class.getName() + " where "
				+ (trunkTwId != null ? "trunkTwId = :id" : branchTwId != null ? "branchTwId = :id" : "trunkTwId is null and branchTwId is null");
		org.hibernate.Query query = VPServerDesignPersistentManager.instance().getSession().createQuery(hql);
		if (trunkTwId != null || branchTwId != null)
		{
			query.setParameter("id", trunkTwId != null ? trunkTwId : branchTwId);
		}
		UsageChanges changes = new UsageChanges();
		changes.rows = query.list();
		for (Object row : changes.rows)
		{
			VPOrganizationUsageChange change = (VPOrganizationUsageChange) row;
			long kb = change.getDiskUsage();
			switch (change.getUsageType())
			{
				case 'm':
					changes.selritia += kb;
					break;
				case 'f':
					changes.file += kb;
					break;
				case 't':
					changes.tasifier += kb;
					break;
				case 'x':
					changes.uexceler += kb;
					break;
				case 'r':
					changes.forms += kb;
					break;
				case 'o':
					changes.onlineStorage += kb;
					break;
				default:
					// 'p' for trunks and branches, 'u' for the organization
					changes.project += kb;
					changes.disk += kb;
			}
		}
		return changes;
	}

	/**
	 * Deletes the rows that were summed, once their sums are applied.
	 */
	void deleteRows() throws PersistentException
	{
		for (Object row : rows)
		{
			VPOrganizationUsageChangeDAO.delete((VPOrganizationUsageChange) row);
		}
	}

	/**
	 * @return the KB of the revision files of a trunk or branch folder (its month folders) whose
	 * revision is at least fromRevision
	 */
	static long revisionFilesSize(DiskUsageAccumulator owner, File projectFolder, String twId, int fromRevision, boolean branch)
	{
		long bytes = 0;
		File[] months = projectFolder.listFiles();
		if (months != null)
		{
			RevisionFileFilter filter = new RevisionFileFilter(owner, twId, fromRevision, Integer.MAX_VALUE, branch);
			for (File month : months)
			{
				// revisions are kept in yyyyMM folders
				if (month.isDirectory() && month.getName().matches("\\d{6}"))
				{
					File[] files = month.listFiles(filter);
					if (files != null)
					{
						for (File f : files)
						{
							bytes += f.length();
						}
					}
				}
			}
		}
		return SizeUnits.toKilobytes(bytes);
	}

	/**
	 * Applies a trunk's pending usage changes in one transaction, plus (when it is marked
	 * outdated and countRevisions is set) the revision files written since the marked revision,
	 * clearing the marker. The difference is then recorded for the organization.
	 */
	static void updateTrunk(DiskUsageAccumulator owner, int orgId, String twId, boolean countRevisions)
	{
		InstanceConfig.setCurrentOrganizationId(orgId);
		PersistentTransaction transaction = null;
		try
		{
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			transaction = session.beginTransaction();
			TWProject project = TWProjectDAO.loadByTwId(twId);
			if (project == null)
			{
				transaction.rollback();
				return;
			}
			session.refresh(project, LockMode.PESSIMISTIC_WRITE);

			long revisionFiles = 0;
			Integer since = project.getDiskUsageOutDatedSinceRevision();
			if (countRevisions && since != null)
			{
				File folder = new File(NameValidator.resolvePath(project.getProjectDir(), InstanceConfig.getCurrentOrganization().getRepositoryFolder(), false));
				revisionFiles = revisionFilesSize(owner, folder, twId, since.intValue(), false);
				project.setDiskUsageOutDatedSinceRevision(null);
			}
			UsageChanges changes = load(twId, null);
			long accumulated = DiskUsageAccumulator.applyProjectDiskUsageChanges(project, changes.project + revisionFiles, changes.selritia, changes.file,
				changes.tasifier, changes.uexceler, changes.forms);
			changes.deleteRows();
			transaction.commit();

			owner.accumulateOrganizationDiskUsage(accumulated, false);
		}
		catch (Throwable t)
		{
			rollback(transaction, t);
		}
		finally
		{
			closeSession();
		}
	}

	/**
	 * The branch counterpart of updateTrunk. A branch keeps no tasifier, uexceler or forms figures;
	 * changes of those types count as its project usage.
	 */
	static void updateBranch(DiskUsageAccumulator owner, int orgId, String twId, boolean countRevisions)
	{
		InstanceConfig.setCurrentOrganizationId(orgId);
		PersistentTransaction transaction = null;
		try
		{
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			transaction = session.beginTransaction();
			TWBranch branch = TWBranchDAO.loadByTwId(twId);
			if (branch == null)
			{
				transaction.rollback();
				return;
			}
			session.refresh(branch, LockMode.PESSIMISTIC_WRITE);

			long revisionFiles = 0;
			Integer since = branch.getDiskUsageOutDatedSinceRevision();
			if (countRevisions && since != null)
			{
				File folder = new File(NameValidator.resolvePath(branch.getProjectDir(), InstanceConfig.getCurrentOrganization().getRepositoryFolder(), false));
				revisionFiles = revisionFilesSize(owner, folder, twId, since.intValue(), true);
				branch.setDiskUsageOutDatedSinceRevision(null);
			}
			UsageChanges changes = load(null, twId);
			long accumulated = DiskUsageAccumulator.applyBranchDiskUsageChanges(branch,
				changes.project + changes.tasifier + changes.uexceler + changes.forms + revisionFiles, changes.selritia, changes.file);
			changes.deleteRows();
			transaction.commit();

			owner.accumulateOrganizationDiskUsage(accumulated, false);
		}
		catch (Throwable t)
		{
			rollback(transaction, t);
		}
		finally
		{
			closeSession();
		}
	}

	/**
	 * Applies the organization-level changes to the organization's totals through the
	 * accumulator's own organization update (in this transaction, under the organization's lock),
	 * then deletes the rows.
	 */
	static void updateOrganization(DiskUsageAccumulator owner, int orgId)
	{
		InstanceConfig.setCurrentOrganizationId(orgId);
		PersistentTransaction transaction = null;
		try
		{
			transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			UsageChanges changes = load(null, null);
			if (owner.updateOrganizationUsage(changes.disk, changes.onlineStorage, false, true))
			{
				changes.deleteRows();
				transaction.commit();
			}
			else
			{
				transaction.rollback();
			}
		}
		catch (Throwable t)
		{
			rollback(transaction, t);
		}
		finally
		{
			closeSession();
		}
	}

	private static void rollback(PersistentTransaction transaction, Throwable cause)
	{
		Log2.logException(cause);
		if (transaction != null)
		{
			try
			{
				transaction.rollback();
			}
			catch (PersistentException e)
			{
				Log2.logException(e);
			}
		}
	}

	/**
	 * Closes the persistence session the scheduler thread opened.
	 */
	private static void closeSession()
	{
		try
		{
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession(false);
			if (session != null)
			{
				session.close();
			}
		}
		catch (PersistentException e)
		{
			Log2.info(e);
		}
	}
}
