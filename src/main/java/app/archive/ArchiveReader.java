package app.archive;

import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.PersistentTransaction;

import app.database.DatabaseExporter;
import app.export.ProjectExporter;
import app.project.InstanceConfig;
import app.session.ContentRepository;
import core.log.Log2;
import lib.io.FileUtil;

/**
 * Loads an organization archive, as OrganizationBackupService writes it, into the current
 * organization: the rows of database.sql (one INSERT statement a line, see DatabaseExporter) go
 * into the database in one transaction, and the projects of Projects_for_export (a folder or a
 * zip file, see ProjectExporter) go into the Projects folder of the organization's repository.
 * The rows go in place of the organization's rows in the database, which are deleted first. A
 * VPOrganization row in the archive is not inserted, as the organization exists already; its
 * settings are returned in the metadata.
 */
public class ArchiveReader {

	private static final String DATABASE_FILE = "database.sql";
	private static final String PROJECTS = "Projects_for_export";
	private static final String ORGANIZATION_INSERT = "INSERT INTO `VPOrganization` (";

	/**
	 * @param contentRepository whether the organization's store of the content repository is
	 *                          restored too (ContentRepository, see ProjectExporter)
	 * @return the metadata; its error is set, and nothing is committed, when the rows could not be
	 *         loaded
	 */
	public RestoreMetadata read(File folder, boolean contentRepository) {
		RestoreMetadata metadata = new RestoreMetadata();
		File database = new File(folder, DATABASE_FILE);
		if (!database.isFile()) {
			metadata.error = "Missing " + database.getAbsolutePath();
			return metadata;
		}
		try {
			loadDatabase(database, metadata);
		} catch (Exception e) {
			Log2.logException(e);
			metadata.error = "Cannot load " + database.getAbsolutePath() + ": " + e.getMessage();
			return metadata;
		}
		try {
			restoreProjects(folder);
		} catch (IOException e) {
			Log2.logException(e);
			metadata.error = "Cannot restore the projects of " + folder.getAbsolutePath() + ": " + e.getMessage();
			return metadata;
		}
		if (contentRepository) {
			// the organization's store of the content repository, in place of the one it has
			File store = ContentRepository.store(InstanceConfig.getCurrentOrganizationId());
			File exported = new File(folder, ProjectExporter.CONTENT_REPOSITORY);
			if (exported.isDirectory()) {
				FileUtil.deleteTree(store);
				if (!FileUtil.copyDirectory(exported, store)) {
					metadata.error = "Cannot restore the content repository of " + folder.getAbsolutePath();
				}
			}
		}
		return metadata;
	}

	private void loadDatabase(File database, RestoreMetadata metadata) throws IOException, PersistentException {
		List<String> statements = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(database), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				if (line.startsWith(ORGANIZATION_INSERT)) {
					metadata.setOrganizationRow(parseInsert(line));
				} else {
					statements.add(line);
				}
			}
		}

		PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
		PersistentTransaction transaction = session.beginTransaction();
		try {
			session.getHibernateSession().doWork(connection -> {
				try (Statement statement = connection.createStatement()) {
					// rows are written table by table, so references between tables are checked
					// only once all are in (MySQL and MariaDB; other databases skip this)
					setForeignKeyChecks(statement, false);
					try {
					List<Map.Entry<String, String>> tables = new ArrayList<Map.Entry<String, String>>(
							DatabaseExporter.listOrganizationTables(connection).entrySet());
					Collections.reverse(tables);
					for (Map.Entry<String, String> table : tables) {
						if (!"VPOrganization".equalsIgnoreCase(table.getKey())) {
							try (PreparedStatement delete = DatabaseExporter.prepare(connection,
									"DELETE FROM `" + table.getKey() + "` WHERE " + table.getValue(), InstanceConfig.getCurrentOrganizationId())) {
								delete.executeUpdate();
							}
						}
					}
					// each row goes in with its values as parameters
					for (String line : statements) {
						Object[] values = parseInsert(line).values().toArray();
						String head = line.substring(0, line.indexOf(')') + 1);
						try (PreparedStatement insert = connection.prepareStatement(
								head + " VALUES (" + String.join(", ", Collections.nCopies(values.length, "?")) + ")")) {
							for (int i = 0; i < values.length; i++) {
								insert.setObject(i + 1, values[i]);
							}
							insert.executeUpdate();
						}
					}
					} finally {
						setForeignKeyChecks(statement, true);
					}
				}
			});
			transaction.commit();
		} catch (RuntimeException e) {
			transaction.rollback();
			throw e;
		} finally {
			session.close();
		}
	}

	private static void setForeignKeyChecks(Statement statement, boolean on) {
		try {
			statement.execute("SET FOREIGN_KEY_CHECKS=" + (on ? 1 : 0));
		} catch (SQLException e) {
			Log2.debug(e);
		}
	}

	/**
	 * The projects go into an empty or missing Projects folder of the repository; files already
	 * there with the same names are replaced.
	 */
	private void restoreProjects(File folder) throws IOException {
		File exported = new File(folder, PROJECTS);
		File zip = new File(folder, PROJECTS + ".zip");
		VPOrganization org = InstanceConfig.getCurrentOrganization();
		if (org == null || org.getRepositoryFolder() == null) {
			throw new IOException("The organization has no repository folder");
		}
		File projects = new File(org.getRepositoryFolder(), "Projects");
		projects.mkdirs();
		if (exported.isDirectory()) {
			if (!FileUtil.copyDirectory(exported, projects)) {
				throw new IOException("Cannot copy " + exported + " to " + projects);
			}
		} else if (zip.isFile()) {
			unzip(zip, projects);
		} else {
			Log2.info("No projects in " + folder.getAbsolutePath());
		}
	}

	private static void unzip(File zip, File target) throws IOException {
		String base = target.getCanonicalPath() + File.separator;
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(target, entry.getName());
				// entries must stay inside the target folder
				if (!file.getCanonicalPath().startsWith(base)) {
					throw new IOException("Invalid entry " + entry.getName() + " in " + zip);
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					FileUtil.copyToFile(in, file);
				}
				in.closeEntry();
			}
		}
	}

	/**
	 * The column values of one "INSERT INTO `T` (`a`, `b`) VALUES (...);" line: NULL gives null,
	 * numbers give a Long or a Double, quoted text is unescaped and X'..' gives the bytes.
	 */
	static Map<String, Object> parseInsert(String line) {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		int open = line.indexOf('(');
		int close = line.indexOf(')', open);
		String[] columns = line.substring(open + 1, close).split(",");
		int pos = line.indexOf('(', line.indexOf("VALUES", close)) + 1;
		List<Object> row = new ArrayList<Object>();
		while (pos < line.length()) {
			char c = line.charAt(pos);
			if (c == ' ' || c == ',') {
				pos++;
			} else if (c == ')') {
				break;
			} else if (c == '\'') {
				StringBuilder text = new StringBuilder();
				pos++;
				while (pos < line.length() && line.charAt(pos) != '\'') {
					char t = line.charAt(pos);
					if (t == '\\' && pos + 1 < line.length()) {
						char n = line.charAt(++pos);
						text.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n == '0' ? '\0' : n);
					} else {
						text.append(t);
					}
					pos++;
				}
				pos++;
				row.add(text.toString());
			} else if ((c == 'X' || c == 'x') && pos + 1 < line.length() && line.charAt(pos + 1) == '\'') {
				int end = line.indexOf('\'', pos + 2);
				String hex = line.substring(pos + 2, end);
				byte[] bytes = new byte[hex.length() / 2];
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
				}
				row.add(bytes);
				pos = end + 1;
			} else {
				int end = pos;
				while (end < line.length() && line.charAt(end) != ',' && line.charAt(end) != ')') {
					end++;
				}
				String token = line.substring(pos, end).trim();
				if ("NULL".equalsIgnoreCase(token)) {
					row.add(null);
				} else if (token.matches("-?\\d+")) {
					row.add(Long.valueOf(token));
				} else {
					row.add(Double.valueOf(token));
				}
				pos = end;
			}
		}
		for (int i = 0; i < columns.length && i < row.size(); i++) {
			values.put(columns[i].trim().replace("`", ""), row.get(i));
		}
		return values;
	}
}
