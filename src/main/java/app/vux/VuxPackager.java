package app.vux;

import java.io.ByteArrayOutputStream;

import app.sync.GraphQLExporter;
import core.util.FileHasher;

/**
 * Packs a project's UeXceler data (cards, releases, teams, user stories, sprints, tags, statuses,
 * tasks, milestones and members) into a zip archive for the desktop clients, one JSON entry per
 * kind of data, as GraphQLExporter exports it.
 */
public class VuxPackager {

	/**
	 * @param twProjectId    the project
	 * @param lastModifiedAt the modification time the client already has
	 * @param incremental    whether only the data modified since lastModifiedAt is packed; all
	 *                       data is packed when it is false or lastModifiedAt is 0 or less
	 * @return the archive, or null when the project could not be exported
	 */
	public VuxArchive pack(String twProjectId, long lastModifiedAt, boolean incremental) {
		Long from = incremental && lastModifiedAt > 0 ? Long.valueOf(lastModifiedAt) : null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!GraphQLExporter.getInstance().exportProject(twProjectId, from, null, out)) {
			return null;
		}
		byte[] content = out.toByteArray();
		return new VuxArchive(content, FileHasher.hashBytes(content));
	}
}
