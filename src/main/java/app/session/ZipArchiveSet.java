package app.session;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The parts of a revision archive uploaded in several files, read as one: the first part and each
 * part its info.prop names as the next (second line), found beside it in the import folder.
 */
class ZipArchiveSet
{
	final ProjectImporter owner;
	final List<ZipFile> zipFiles = new ArrayList<ZipFile>();

	ZipArchiveSet(ProjectImporter owner, File firstPart) throws IOException
	{
		this.owner = owner;
		File folder = firstPart.getParentFile();
		String basePath = folder.getCanonicalPath() + File.separator;
		File part = firstPart;
		try
		{
		while (part != null && part.isFile())
		{
			ZipFile zip = new ZipFile(part);
			zipFiles.add(zip);
			String next = nextPartName(zip);
			part = null;
			if (next != null)
			{
				File candidate = new File(folder, next);
				// a part outside the import folder, or one read before, ends the chain
				if (candidate.getCanonicalPath().startsWith(basePath) && !contains(candidate))
				{
					part = candidate;
				}
			}
		}
		}
		catch (IOException | RuntimeException e)
		{
			try
			{
				close();
			}
			catch (IOException closeFailure)
			{
				e.addSuppressed(closeFailure);
			}
			throw e;
		}
	}

	private boolean contains(File file) throws IOException
	{
		for (ZipFile zip : zipFiles)
		{
			if (new File(zip.getName()).getCanonicalFile().equals(file.getCanonicalFile()))
			{
				return true;
			}
		}
		return false;
	}

	private static String nextPartName(ZipFile zip) throws IOException
	{
		ZipEntry info = zip.getEntry("info.prop");
		if (info == null)
		{
			return null;
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(zip.getInputStream(info), StandardCharsets.UTF_8));
		try
		{
			in.readLine();
			return in.readLine();
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * @return the entry of that name in the first part holding one, or null
	 */
	ZipEntry getEntry(String name)
	{
		for (ZipFile zip : zipFiles)
		{
			ZipEntry entry = zip.getEntry(name);
			if (entry != null)
			{
				return entry;
			}
		}
		return null;
	}

	/**
	 * Opens an entry of one of the parts: the first part holding an entry of its name.
	 */
	InputStream getInputStream(ZipEntry entry) throws IOException
	{
		for (ZipFile zip : zipFiles)
		{
			ZipEntry own = zip.getEntry(entry.getName());
			if (own != null)
			{
				return zip.getInputStream(own);
			}
		}
		throw new IOException("No part of the archive holds " + entry.getName());
	}

	/**
	 * Closes every part.
	 */
	void close() throws IOException
	{
		IOException failure = null;
		for (ZipFile zip : zipFiles)
		{
			try
			{
				zip.close();
			}
			catch (IOException e)
			{
				failure = e;
			}
		}
		if (failure != null)
		{
			throw failure;
		}
	}
}
