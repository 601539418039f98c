package core.history;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import core.log.Conflict;
import core.log.LogFile;
import lib.xml.DataDocument;
import lib.xml.XmlElement;
import lib.xml.XmlReader;

/**
 * Reads the log of a revision kept in a history archive (see core.archive.ArchivedRevision for
 * the file). A history archive holds no change sets, so the flags for models, items and entries
 * find nothing to extract.
 */
public class HistoryReader {

	/**
	 * @param extractDescription reads the description as the log's comment
	 * @param checkSignature reads the user name, description and time
	 * @param readConflicts reads the conflicts
	 * @return the log, or null when the file is no history archive
	 */
	public LogFile read(String logFile, int revisionId, boolean extractDescription, boolean extractModels,
			boolean extractItems, boolean extractEntries, boolean checkSignature, boolean readConflicts) {
		DataDocument doc = new XmlReader().parse(new File(logFile));
		XmlElement root = doc == null ? null : doc.getRoot();
		if (root == null || !"CheckinLog".equals(root.getName()))
			return null;

		LogFile log = new LogFile();
		log.setRevisionId(revisionId);
		if (extractDescription)
			log.setComment(root.getAttribute("description"));
		if (checkSignature) {
			log.setUserName(root.getAttribute("userName"));
			log.setDescription(root.getAttribute("description"));
			log.setTime(root.getLong("time", 0L));
		}
		if (readConflicts) {
			List<Conflict> conflicts = new ArrayList<Conflict>();
			for (Iterator<XmlElement> it = root.getChildren("Conflict"); it.hasNext();)
				conflicts.add(readConflict(it.next()));
			// As in a plain log, no conflicts leave the log's conflicts untouched.
			if (!conflicts.isEmpty())
				log.setConflicts(conflicts.toArray(new Conflict[conflicts.size()]));
		}
		return log;
	}

	private static Conflict readConflict(XmlElement el) {
		Conflict c = new Conflict();
		c.setModelId(el.getAttribute("modelId"));
		c.setDescription(el.getAttribute("description"));
		c.setResolveMethod(el.getInt("resolveMethod", 0));
		c.setSubject(el.getAttribute("subject"));
		if (el.hasAttribute("type"))
			c.setType(el.getByteAttribute("type"));
		XmlElement relatives = el.getChild("Relatives", 0);
		if (relatives != null) {
			for (Iterator<XmlElement> it = relatives.getChildren("Relative"); it.hasNext();)
				c.addRelative(it.next().getAttribute("id", ""));
		}
		return c;
	}
}
