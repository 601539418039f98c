package core.protocol;

import java.util.Base64;

/**
 * A request to merge a teamwork file, as read by common.protocol.MergeTwFileParser: the file
 * (its id; none for a new file), its name and folder, its content (in Base64) or that it is a
 * folder or deleted, in the trunk or branch of projectId, with the commit's comment.
 */
public class MergeTwFileRequest {

	private String projectId;
	private String fileId;
	private String name;
	private String parentId;
	private boolean directory;
	private boolean delete;
	private String data;
	private String comment;

	public String getProjectId() {
		return projectId;
	}

	/** The id of the file; null for a new file. */
	public String getFileId() {
		return fileId;
	}

	/** The file's name; null keeps the name of a file that exists. */
	public String getName() {
		return name;
	}

	/** The id of the folder the file is in; null keeps the folder of a file (the top one for a new file). */
	public String getParentId() {
		return parentId;
	}

	public boolean isDirectory() {
		return directory;
	}

	/** Whether the file is deleted. */
	public boolean isDelete() {
		return delete;
	}

	/** The file's content; empty when the request carries none. */
	public byte[] getData() {
		return data == null ? new byte[0] : Base64.getMimeDecoder().decode(data);
	}

	public String getComment() {
		return comment;
	}
}
