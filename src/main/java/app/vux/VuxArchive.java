package app.vux;

/**
 * A packed archive of a project's UeXceler data and the MD5 checksum of its bytes.
 */
public class VuxArchive {

	private final byte[] content;
	private final String checksum;

	public VuxArchive(byte[] content, String checksum) {
		this.content = content;
		this.checksum = checksum;
	}

	public byte[] getContent() {
		return content;
	}

	public String getChecksum() {
		return checksum;
	}
}
