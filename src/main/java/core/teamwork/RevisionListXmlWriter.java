package core.teamwork;

import core.protocol.RevisionListResult;
import lib.io.RevisionEntry;
import lib.xml.XmlElement;
import lib.xml.XmlReader;

/**
 * Writes a page of a project's revisions as XML, one element for each revision in the order of
 * the result:
 * <pre>
 * &lt;Revisions&gt;
 *   &lt;Revision revision="3" user="..." time="1108000000000" comment="..."/&gt;
 * &lt;/Revisions&gt;
 * </pre>
 * A missing user or comment leaves its attribute out; the time is in milliseconds.
 */
public class RevisionListXmlWriter {

	public String write(RevisionListResult result) {
		XmlReader writer = new XmlReader();
		XmlElement root = writer.newDocument().createRoot("Revisions");
		RevisionEntry[] revisions = result.getRevisions();
		if (revisions != null) {
			for (RevisionEntry revision : revisions) {
				XmlElement el = root.addElement("Revision");
				el.setIntAttribute("revision", revision.getRevision());
				el.setAttribute("user", revision.getUser());
				el.setLongAttribute("time", revision.getTime());
				el.setAttribute("comment", revision.getComment());
			}
		}
		return writer.toXml(false);
	}
}
