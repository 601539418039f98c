package app.naming;

import com.vp.vpserver.server.model.TWProject;

/**
 * The name a project is shown with in mails, lists and references.
 */
public class ProjectNameFormatter {

	private ProjectNameFormatter() {
	}

	/** The project's display name; its name when it has no display name. */
	public static String format(TWProject project) {
		String name = project.getDisplayName();
		if (name == null || name.trim().length() == 0) {
			name = project.getName();
		}
		return name;
	}
}
