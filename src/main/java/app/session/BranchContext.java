package app.session;

import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWBranchDAO;
import com.vp.vpserver.server.model.TWProjectRevision;
import com.vp.vpserver.server.model.TWProjectRevisionCriteria;
import com.vp.vpserver.server.model.TWProjectRevisionDAO;

import org.orm.PersistentException;

/**
 * Imports revisions into a branch.
 */
class BranchContext implements DiagramRecord
{
	private final TWBranch branch;

	BranchContext(TWBranch branch)
	{
		this.branch = branch;
	}

	/**
	 * @return the branch's revision index + 1, made and saved when the branch lacks it
	 */
	@Override
	public TWProjectRevision revisionAt(int index) throws PersistentException
	{
		TWProjectRevisionCriteria criteria = new TWProjectRevisionCriteria();
		criteria.tWBranchId.eq(branch.getId());
		criteria.Revision.eq(index + 1);
		criteria.setMaxResults(1);
		TWProjectRevision revision = criteria.uniqueTWProjectRevision();
		if (revision == null)
		{
			revision = TWProjectRevisionDAO.createTWProjectRevision();
			revision.settWBranch(branch);
			revision.setRevision(index + 1);
			TWProjectRevisionDAO.save(revision);
		}
		return revision;
	}

	/**
	 * The branch's version is its latest revision.
	 */
	@Override
	public void setRevisionCount(int count) throws PersistentException
	{
		branch.setVersion(count);
		TWBranchDAO.save(branch);
	}
}
