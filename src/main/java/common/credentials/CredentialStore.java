package common.credentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import common.paths.UserFolders;

/**
 * The passwords an embedded server generates for its own users on its first start (with
 * common.util.IdGenerator.generatePassword), kept in credentials.properties in the user's data
 * folder (readable by that user only, where the file system allows it) and read back on every
 * later start.
 */
public class CredentialStore {

	private static final String FILE_NAME = "credentials.properties";

	private final File file;

	public CredentialStore() {
		this.file = new File(UserFolders.getDataFolder(), FILE_NAME);
	}

	/** Whether passwords were stored before. */
	public boolean exists() {
		return file.isFile();
	}

	/**
	 * Replaces the stored passwords with these, user name to password.
	 * 
	 * @throws IllegalStateException when the file can't be written
	 */
	public void save(Map<String, String> passwords) {
		Properties props = new Properties();
		props.putAll(passwords);
		file.getParentFile().mkdirs();
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			restrictToOwner();
			OutputStream out = new FileOutputStream(file);
			try {
				props.store(out, "Generated passwords of the embedded server's users");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot store the credentials in " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * The stored passwords, user name to password.
	 * 
	 * @throws IllegalStateException when the file can't be read
	 */
	public Map<String, String> load() {
		Properties props = new Properties();
		try {
			InputStream in = new FileInputStream(file);
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the credentials in " + file.getAbsolutePath(), e);
		}
		Map<String, String> passwords = new LinkedHashMap<String, String>();
		for (String name : props.stringPropertyNames()) {
			passwords.put(name, props.getProperty(name));
		}
		return passwords;
	}

	private void restrictToOwner() throws IOException {
		try {
			Files.setPosixFilePermissions(file.toPath(), EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
		} catch (UnsupportedOperationException e) {
			// not a POSIX file system (Windows): the user profile folder is private already
			file.setReadable(false, false);
			file.setReadable(true, true);
		}
	}
}
