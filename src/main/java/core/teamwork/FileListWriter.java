package core.teamwork;

import lib.xml.XmlElement;
import lib.xml.XmlReader;

/**
 * Writes a FileListResult as the XML the file value requests answer with:
 * {@code <FileListResult message="..."/>}, where message is left out when there is none.
 */
public class FileListWriter {

	public String write(FileListResult result) {
		XmlReader writer = new XmlReader();
		XmlElement root = writer.newDocument().createRoot("FileListResult");
		root.setAttribute("message", result.getMessage());
		return writer.toXml(false);
	}
}
