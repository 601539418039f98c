package app.session;

import com.vp.vpserver.server.model.TWProjectRevision;

import org.orm.PersistentException;

/**
 * Where imported revisions go: a trunk or a branch.
 */
interface DiagramRecord
{
	/**
	 * @param index the revision's position in the imported history, from 0
	 * @return the revision record for it, attached to the trunk or branch and saved
	 */
	TWProjectRevision revisionAt(int index) throws PersistentException;

	/**
	 * Records how many revisions the trunk or branch has after the import.
	 */
	void setRevisionCount(int count) throws PersistentException;
}
