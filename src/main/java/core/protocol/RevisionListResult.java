package core.protocol;

import lib.io.RevisionEntry;

/**
 * A page of a project's revisions, as the revision list requests return it.
 */
public class RevisionListResult {

	private RevisionEntry[] revisions = new RevisionEntry[0];

	public RevisionEntry[] getRevisions() {
		return revisions;
	}

	public void setRevisions(RevisionEntry[] revisions) {
		this.revisions = revisions;
	}
}
