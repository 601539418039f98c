/*
 * Finds or makes the trunk's revision records one by one during an import, keyed by the project's
 * database id and a revision number, then records the trunk's version once the count is known.
 */
package app.session;

import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.TWProjectRevision;
import com.vp.vpserver.server.model.TWProjectRevisionCriteria;
import com.vp.vpserver.server.model.TWProjectRevisionDAO;

import org.orm.PersistentException;

/**
 * Imports revisions into a trunk.
 */
class ProjectRevisionFactory implements DiagramRecord
{
	private final TWProject project;

	ProjectRevisionFactory(TWProject project)
	{
		this.project = project;
	}

	/**
	 * @return the trunk's revision index + 1, made and saved when the trunk lacks it
	 */
	@Override
	public TWProjectRevision revisionAt(int index) throws PersistentException
	{
		TWProjectRevisionCriteria criteria = new TWProjectRevisionCriteria();
		criteria.tWProjectId.eq(project.getId());
		// Revision numbers start at 1, so index 0 looks up revision 1.
		criteria.Revision.eq(index + 1);
		criteria.setMaxResults(1);
		TWProjectRevision revision = criteria.uniqueTWProjectRevision();
		// When the trunk has no record with that number, one is created, tied to the project and
		// saved.
		if (revision == null)
		{
			revision = TWProjectRevisionDAO.createTWProjectRevision();
			revision.settWProject(project);
			revision.setRevision(index + 1);
			TWProjectRevisionDAO.save(revision);
		}
		return revision;
	}

	/**
	 * The trunk's version is its latest revision.
	 */
	@Override
	public void setRevisionCount(int count) throws PersistentException
	{
		// With 12 imported revisions the version becomes 12, the number that revisionAt gives the
		// last index, 11.
		project.setVersion(count);
		TWProjectDAO.save(project);
	}
}
