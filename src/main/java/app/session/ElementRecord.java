package app.session;

/**
 * What a revision archive records about one merge direction of a branch: the revisions merged
 * (as the archive lists them) and the last revision merged.
 */
public class ElementRecord
{
	private final String mergedRevisions;
	private final int lastMergedRevision;

	public ElementRecord(String mergedRevisions, int lastMergedRevision)
	{
		this.mergedRevisions = mergedRevisions;
		this.lastMergedRevision = lastMergedRevision;
	}

	public String getMergedRevisions()
	{
		return mergedRevisions;
	}

	public int getLastMergedRevision()
	{
		return lastMergedRevision;
	}
}
