package core.teamwork;

import lib.xml.XmlElement;
import lib.xml.XmlReader;
import server.file.FileRecord;

/**
 * Writes a FileListResult as the XML the file value requests answer with, one element for each
 * file or directory:
 * <pre>
 * &lt;FileListResult message="..."&gt;
 *   &lt;File id="..." name="..." parent="..." directory="false" checksum="..." size="12" revision="2"/&gt;
 * &lt;/FileListResult&gt;
 * </pre>
 * The message is left out when there is none, the parent (the id of the directory holding the
 * file) and the checksum when the file has none; revision is the file's own revision then.
 */
public class FileListWriter {

	public String write(FileListResult result) {
		XmlReader writer = new XmlReader();
		XmlElement root = writer.newDocument().createRoot("FileListResult");
		root.setAttribute("message", result.getMessage());
		if (result.getFiles() != null) {
			for (FileRecord file : result.getFiles()) {
				XmlElement el = root.addElement("File");
				el.setAttribute("id", file.getId());
				el.setAttribute("name", file.getName());
				el.setAttribute("parent", file.getParent() == null ? null : file.getParent().getId());
				el.setAttribute("directory", file.isDirectory());
				el.setAttribute("checksum", file.getChecksum());
				el.setLongAttribute("size", file.getSize());
				el.setIntAttribute("revision", file.getRevision());
			}
		}
		return writer.toXml(false);
	}
}
