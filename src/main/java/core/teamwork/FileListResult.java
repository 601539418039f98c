package core.teamwork;

import server.file.FileRecord;

/**
 * The answer to a request for the file values of a teamwork project: its files as they stood at
 * the version asked for, or, when the request failed, a message telling why. Written by
 * FileListWriter.
 */
public class FileListResult {

	private String message;
	private FileRecord[] files;

	/** Why the request failed; null when it did not. */
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/** The files and directories at that version; null when the request failed. */
	public FileRecord[] getFiles() {
		return files;
	}

	public void setFiles(FileRecord[] files) {
		this.files = files;
	}
}
