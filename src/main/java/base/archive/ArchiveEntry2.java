package base.archive;

import java.util.zip.ZipEntry;

/**
 * One file of an archive written by ArchiveOutputStream, named by its path in the archive.
 */
public class ArchiveEntry2 extends ZipEntry {

	public ArchiveEntry2(String name) {
		super(name);
	}
}
