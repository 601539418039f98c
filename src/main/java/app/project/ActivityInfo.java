package app.project;

import java.io.IOException;
import java.io.InputStream;

import lib.xml.DataDocument;
import lib.xml.XmlElement;
import lib.xml.XmlReader;

/**
 * The description of a work item (activity) file, its "info.xml" entry: the root element's
 * attributes activityId, activityType, name, description, author, category, vpVersion (the version
 * of the tool that made it, e.g. "16.3"), lastUpdatedAt (milliseconds since 1970), evaluation
 * ("true" for an evaluation activity) and the optional availableType (the work item type the
 * activity belongs to).
 */
public class ActivityInfo {

	private String activityId;
	private String activityType;
	private String name;
	private String description;
	private String author;
	private String category;
	private String vpVersion;
	private long lastUpdatedAt;
	private boolean evaluation;
	private Short availableType;

	private ActivityInfo() {
	}

	/**
	 * Reads the info from the rest of the stream, which the caller closes.
	 * 
	 * @return the info, or null when the text is not XML or lacks the activity id or version
	 */
	public static ActivityInfo read(InputStream in) throws IOException {
		DataDocument document = new XmlReader().parse(in);
		XmlElement root = document == null ? null : document.getRoot();
		if (root == null) {
			return null;
		}
		ActivityInfo info = new ActivityInfo();
		info.activityId = root.getAttribute("activityId");
		info.vpVersion = root.getAttribute("vpVersion");
		if (info.activityId == null || info.activityId.trim().isEmpty() || info.vpVersion == null) {
			return null;
		}
		info.vpVersion = info.vpVersion.trim();
		info.activityType = root.getAttribute("activityType");
		info.name = root.getAttribute("name");
		info.description = root.getAttribute("description");
		info.author = root.getAttribute("author");
		info.category = root.getAttribute("category");
		try {
			info.lastUpdatedAt = root.getLong("lastUpdatedAt", 0L);
			info.evaluation = root.getBoolean("evaluation", false);
			if (root.hasAttribute("availableType")) {
				info.availableType = Short.valueOf(root.getAttribute("availableType").trim());
			}
		} catch (NumberFormatException e) {
			throw new IOException("Invalid activity info: " + e.getMessage(), e);
		}
		return info;
	}

	public String getActivityId() {
		return activityId;
	}

	public String getActivityType() {
		return activityType;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getAuthor() {
		return author;
	}

	public String getCategory() {
		return category;
	}

	/** The version of the tool that made the activity, as text such as "16.3". */
	public String getVpVersion() {
		return vpVersion;
	}

	public long getLastUpdatedAt() {
		return lastUpdatedAt;
	}

	/** Whether the activity is an evaluation one, of which an organization may hold ten. */
	public boolean isEvaluation() {
		return evaluation;
	}

	/** The work item type the activity belongs to, or null to take the type of the request. */
	public Short getAvailableType() {
		return availableType;
	}
}
