/*
 * Reads and writes the database connection settings kept in WEB-INF/vpserver.properties, along
 * with the server base address stored in the same file. saveSettings turns a settings DTO into
 * either a connection-URL pair or host, port and database-name keys. It stores the password
 * encrypted when PasswordDecryptor can encrypt it, and rewrites the whole file while carrying over
 * the existing base address. loadSettingsFromPath reverses this, and when it finds a plain-text
 * password it calls saveSettings to rewrite the file. loadSettingsStrict reads the same way
 * without rewriting and returns null when the file can't be read. All of these methods encrypt and
 * decrypt with the one static passwordKey.
 */
package app.project;

import com.vp.vpserver.shared.admin.AdDatabaseSettingDTO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletContext;

import core.log.Log2;

/**
 * Set and load database connection info and encrypt password in properties.
 */
public class DbSettingsStore {
	
	//Key for the stored database password
	private static byte[] passwordKey = { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
										  (byte)0x00, (byte)0x00, (byte)0x00,	(byte)0x00,
										  (byte)0x00,	(byte)0x00, (byte)0x00,	(byte)0x00,
										  (byte)0x00,	(byte)0x00,	(byte)0x00, (byte)0x00 };

	/** The key of the address that links to this server are made with (mails, uploads). */
	private static final String SERVER_BASE_URL = "serverBaseUrl";

	/**
	 * @return the server's own address from WEB-INF/vpserver.properties, ending with "/";
	 * by default http://localhost:8080/, where the server starts
	 */
	public static String loadServerBaseUrl(ServletContext ctx) {
		// A missing file or a missing key both give an empty string, so either case falls through
		// to the localhost default below.
		String url = loadProperties(ctx.getRealPath("/WEB-INF") + "/vpserver.properties").getProperty(SERVER_BASE_URL, "").trim();
		if (url.length() == 0) {
			url = "http://localhost:8080/";
		}
		// Adds the trailing slash only when it is absent, so a value that already ends in / is
		// returned unchanged.
		return url.endsWith("/") ? url : url + "/";
	}

	/**
	 * Returns an empty Properties object, never null, when the path is not a regular file or
	 * reading fails; the error is only logged, so callers can call getProperty on the result
	 * directly.
	 */
	private static Properties loadProperties(String file) {
		Properties props = new Properties();
		if (new File(file).isFile()) {
			try (FileInputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException ex) {
				Log2.error(ex);
			}
		}
		return props;
	}

	/**
	 * Builds a fresh Properties object from the DTO and overwrites the settings file with it, so
	 * any key not set here, other than the base address, is dropped from the file. In URL mode
	 * only the two connection URLs are written; otherwise host, port and databaseName are written
	 * with null stored as an empty string, and workflow_databaseName only when present.
	 */
	public static void saveSettings(ServletContext ctx, AdDatabaseSettingDTO dto) {
		Properties dbProp = new Properties();
		dbProp.setProperty("database", String.valueOf(dto.getDbType()));
		if (dto.getIsDbConnectionUrl()) {
			dbProp.setProperty("connectionUrl", dto.getDbConnectionUrl());
			dbProp.setProperty("workflow_connectionUrl", dto.getWorkflowDbConnectionUrl());
		} else {
			dbProp.setProperty("host", dto.getDbHost() == null ? "" : dto.getDbHost());
			dbProp.setProperty("port", dto.getDbPort() == null ? "" : dto.getDbPort());
			dbProp.setProperty("databaseName", dto.getDbName() == null ? "" : dto.getDbName());
			if (dto.getWorkflowDbName() != null)
				dbProp.setProperty("workflow_databaseName", dto.getWorkflowDbName());
		}
		dbProp.setProperty("user", dto.getDbUser());
		//Password is usually encrypted
		String password = dto.getDbPassword() == null ? "" : dto.getDbPassword();
		if (password != null) {
			// When encryption succeeds only encrypted_password is written, turned into text by
			// PasswordDecryptor.encode; the loaders read password first and fall back to
			// encrypted_password.
			final byte[] encryptedPwd = PasswordDecryptor.encrypt(passwordKey, password);
			if (encryptedPwd != null) {
				dbProp.setProperty("encrypted_password",
						PasswordDecryptor.encode(encryptedPwd));
			}
			else {//Can't encrypt
				// If encrypt returns null the password is stored as plain text, and the next
				// loadSettingsFromPath call with a context will try to rewrite it.
				dbProp.setProperty("password", password);
			}
		}
		else {
			dbProp.setProperty("password", password);
		}
		//Save to WEB-INF/vpserver.properties, keeping the server's own address
		String filePrpt = ctx.getRealPath("/WEB-INF") + "/vpserver.properties";
		// Reads the current file before it is overwritten so the serverBaseUrl entry survives;
		// without this step, saving database settings would erase the base address.
		String serverBaseUrl = loadProperties(filePrpt).getProperty(SERVER_BASE_URL);
		if (serverBaseUrl != null) {
			dbProp.setProperty(SERVER_BASE_URL, serverBaseUrl);
		}
		FileOutputStream fOut = null;
		try {
			// Errors are logged and not rethrown, so callers can't tell from this method whether
			// the save succeeded.
			fOut = new FileOutputStream(filePrpt);
			dbProp.store(fOut, "");
		    fOut.close();
		} catch (IOException ex) {
			Log2.error(ex);
		} finally {
			if (fOut != null) {
				try { fOut.close(); } catch (IOException ex) { Log2.error(ex); }
			}
		}
	}
	
	/**
	 * Resolves the web application root through the servlet context and passes the context on, so
	 * a plain-text password can be rewritten.
	 */
	public static AdDatabaseSettingDTO loadSettings(ServletContext ctx) {
		final String webAppPath = ctx.getRealPath("/");
		return loadSettingsFromPath(ctx, webAppPath);
	}
	
	/**
	 * Load database settings from the given web application path.
	 */
	public static AdDatabaseSettingDTO loadSettingsFromPath(ServletContext ctx,
			                                            String webAppPath) {
		// Returns null when the file does not exist; if it exists but can't be read, the error is
		// logged and every key takes its default.
		String filePrpt = webAppPath + "/WEB-INF/vpserver.properties";
		File fPrpt = new File(filePrpt);
		if (fPrpt.exists()) {
			AdDatabaseSettingDTO dto = new AdDatabaseSettingDTO();
			
			Properties prpt = new Properties();
		    FileInputStream fInput = null;
		    try {
				fInput = new FileInputStream(filePrpt);
				prpt.load(fInput);
				fInput.close();
			} catch (IOException ex) {
				Log2.error(ex);
			} finally {
				if (fInput != null) {
					try { fInput.close(); } catch (IOException ex) { Log2.error(ex); }
				}
			}
			// With no database key the type defaults to 5; a non-numeric value makes parseInt
			// throw NumberFormatException to the caller.
			dto.setDbType(Integer.parseInt(prpt.getProperty("database",
								String.valueOf(5))));
			String connectionUrl = prpt.getProperty("connectionUrl");
			// The presence of connectionUrl alone selects URL mode; otherwise the database name
			// defaults to WEB-INF/elaborview under the web application path.
			if (connectionUrl == null) {
				dto.setIsDbConnectionUrl(false);
				dto.setDbName(prpt.getProperty("databaseName", webAppPath + "/WEB-INF/elaborview"));
				dto.setWorkflowDbName(prpt.getProperty("workflow_databaseName"));
				dto.setDbHost(prpt.getProperty("host"));
				dto.setDbPort(prpt.getProperty("port"));
			}
			else {
				dto.setIsDbConnectionUrl(true);
				dto.setDbConnectionUrl(connectionUrl);
				dto.setWorkflowDbConnectionUrl(prpt.getProperty("workflow_connectionUrl"));
			}
			dto.setDbUser(prpt.getProperty("user"));

			//Password has been encrypted
			boolean resetPassword = false;
			// A plain password key takes priority over encrypted_password.
			String password = prpt.getProperty("password");
			if (password == null) {
				String encryptedPwd = prpt.getProperty("encrypted_password");
				password = PasswordDecryptor.decrypt(
						passwordKey,
						PasswordDecryptor.decode(encryptedPwd)
					);
			}
			else {//Reset plain text password
				resetPassword = true;
			}
			dto.setDbPassword(password);
			// A plain-text password triggers an immediate saveSettings, which writes it back
			// encrypted when it can; with a null context the file is left as it is.
			if (resetPassword && ctx != null) {
				saveSettings(ctx, dto);
			}
			return dto;
		}
		else {//Not exist
			return null;
		}
	}
	
	/**
	 * Load database settings from a given path, returning null if the file can't be read.
	 */
	public static AdDatabaseSettingDTO loadSettingsStrict(String webAppPath) {
		// Reads like loadSettingsFromPath but returns null on a read failure instead of using
		// defaults, and never rewrites the file, since it has no servlet context.
		final String filePrpt = webAppPath + "/WEB-INF/vpserver.properties";
		final File fPrpt = new File(filePrpt);
		if (fPrpt.exists()) {
			final AdDatabaseSettingDTO dto = new AdDatabaseSettingDTO();
			final Properties prpt = new Properties();
		    
			//Load properties
		    FileInputStream fInput = null;
		    try {
				fInput = new FileInputStream(filePrpt);
				prpt.load(fInput);
				fInput.close();
			} catch (IOException ex) {
				// The finally block still runs and closes the stream before the null is returned.
				return null;
			} finally {
				if (fInput != null) {
					try { fInput.close(); } catch (IOException ignored) { }
				}
			}
			dto.setDbType(Integer.parseInt(prpt.getProperty("database",
								String.valueOf(5))));
			final String connectionUrl = prpt.getProperty("connectionUrl");
			if (connectionUrl == null) {
				dto.setIsDbConnectionUrl(false);
				dto.setDbName(prpt.getProperty("databaseName", webAppPath + "/WEB-INF/elaborview"));
				dto.setWorkflowDbName(prpt.getProperty("workflow_databaseName"));
				dto.setDbHost(prpt.getProperty("host"));
				dto.setDbPort(prpt.getProperty("port"));
			}
			else {
				dto.setIsDbConnectionUrl(true);
				dto.setDbConnectionUrl(connectionUrl);
				dto.setWorkflowDbConnectionUrl(prpt.getProperty("workflow_connectionUrl"));
			}
			dto.setDbUser(prpt.getProperty("user"));

			//Password has been encrypted
			String password = prpt.getProperty("password");
			if (password == null) {
				final String encryptedPwd = prpt.getProperty("encrypted_password");
				password = PasswordDecryptor.decrypt(
						passwordKey,
						PasswordDecryptor.decode(encryptedPwd)
					);
			}
			dto.setDbPassword(password);
			
			return dto;
		}
		else {//Not exist
			return null;
		}
	}
	
}
