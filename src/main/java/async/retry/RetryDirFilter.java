package async.retry;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the pending request directories (ending with ".data") in the retry folder.
 */
class RetryDirFilter implements FileFilter
{
	final RetryThread retryThread;

	RetryDirFilter(RetryThread retryThread)
	{
		this.retryThread = retryThread;
	}

	public boolean accept(File f)
	{
		// The suffix check ignores case, so "X.DATA" matches too. Plain files are rejected.
		return f.isDirectory() && f.getName().toLowerCase().endsWith(".data");
	}
}
