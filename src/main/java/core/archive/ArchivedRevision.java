package core.archive;

import java.io.File;
import java.io.IOException;

import lib.xml.DataDocument;
import lib.xml.XmlElement;
import lib.xml.XmlReader;

/**
 * One revision kept in a history archive (a ".mmh" file next to the revision's project file).
 * The archive is an XML document whose root is the check-in record that project logs end with,
 * holding the file content of the revision as its Content child:
 * <pre>
 * &lt;CheckinLog userName="..." description="..." time="1108000000000"&gt;
 *   &lt;Content&gt;...&lt;/Content&gt;
 *   &lt;Conflict .../&gt;
 * &lt;/CheckinLog&gt;
 * </pre>
 */
public class ArchivedRevision {

	private final String userName;
	private final String description;
	private final long time;
	private final String content;

	/**
	 * Reads the archive.
	 *
	 * @throws IOException when the file is missing or is no history archive
	 */
	public ArchivedRevision(File file) throws IOException {
		DataDocument doc = new XmlReader().parse(file);
		XmlElement root = doc == null ? null : doc.getRoot();
		if (root == null || !"CheckinLog".equals(root.getName()))
			throw new IOException("Not a history archive: " + file);
		userName = root.getAttribute("userName");
		description = root.getAttribute("description");
		time = root.getLong("time", 0L);
		XmlElement c = root.getChild("Content", 0);
		content = c == null ? null : c.getText();
	}

	/** The user who committed the revision. */
	public String getUserName() {
		return userName;
	}

	public String getDescription() {
		return description;
	}

	/** The commit time in milliseconds; 0 when the archive does not tell. */
	public long getTime() {
		return time;
	}

	/** The file content of the revision; null when the archive holds none. */
	public String getContent() {
		return content;
	}
}
