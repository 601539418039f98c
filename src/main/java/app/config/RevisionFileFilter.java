package app.config;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accepts the revision files of a trunk or branch (name.v&lt;revision&gt;.ext, such as
 * Design.v12.vpp or Design.v12.dif) whose revision lies between a first and a last revision.
 */
class RevisionFileFilter implements FileFilter
{
	private static final Pattern REVISION_FILE = Pattern.compile(".*\\.v(\\d+)\\.[^.]+");

	final DiskUsageAccumulator owner;
	final String projectTwId;
	final int fromRevision;
	final int revisionLimit;
	final boolean branch;

	/**
	 * @param fromRevision the first revision counted; 0 or less counts from the first
	 * @param revisionLimit the last revision counted
	 */
	RevisionFileFilter(DiskUsageAccumulator owner, String projectTwId, int fromRevision, int revisionLimit, boolean branch)
	{
		this.owner = owner;
		this.projectTwId = projectTwId;
		this.fromRevision = fromRevision;
		this.revisionLimit = revisionLimit;
		this.branch = branch;
	}

	@Override
	public boolean accept(File file)
	{
		if (!file.isFile())
		{
			return false;
		}
		Matcher m = REVISION_FILE.matcher(file.getName());
		if (!m.matches())
		{
			return false;
		}
		long revision = Long.parseLong(m.group(1));
		return revision >= fromRevision && revision <= revisionLimit;
	}
}
