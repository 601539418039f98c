package app.database;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Exports the rows of one organization from a MySQL or MariaDB database as SQL: an INSERT
 * statement for every row of the organization, table by table, into database.sql in the given
 * folder. The organization's rows are its VPOrganization row, the rows whose OrgId is the
 * organization's, and the rows of the tables without OrgId that refer to those rows, or that they
 * refer to, through foreign keys (users' infos, project revisions, memberships ...).
 */
public class DatabaseExporter {

	private static final String FILE_NAME = "database.sql";

	/**
	 * @throws IOException when the database cannot be read or the file cannot be written
	 */
	public void export(String host, int port, String database, String user, String password, File folder, int orgId)
			throws IOException {
		String url = "jdbc:mariadb://" + host + ":" + port + "/" + database;
		File file = new File(folder, FILE_NAME);
		try (Connection connection = DriverManager.getConnection(url, user, password);
				Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
			for (Map.Entry<String, String> table : listOrganizationTables(connection).entrySet()) {
				exportTable(connection, table.getKey(), table.getValue(), orgId, out);
			}
		} catch (SQLException e) {
			throw new IOException("Cannot export organization #" + orgId + " from " + url, e);
		}
	}

	/**
	 * @return each table that holds rows of an organization, with the condition that selects them
	 *         (every "?" stands for the organization's id); a table's condition reads only tables
	 *         before it
	 */
	public static Map<String, String> listOrganizationTables(Connection connection) throws SQLException {
		DatabaseMetaData meta = connection.getMetaData();
		List<String> tables = new ArrayList<String>();
		try (ResultSet rs = meta.getTables(connection.getCatalog(), null, "%", new String[] { "TABLE" })) {
			while (rs.next()) {
				tables.add(rs.getString("TABLE_NAME"));
			}
		}
		Map<String, String> conditions = new LinkedHashMap<String, String>();
		// the foreign keys of each table: its column, the table and column referred to
		Map<String, List<String[]>> keys = new HashMap<String, List<String[]>>();
		for (String table : tables) {
			try (ResultSet rs = meta.getColumns(connection.getCatalog(), null, table, "%")) {
				while (rs.next()) {
					if ("OrgId".equalsIgnoreCase(rs.getString("COLUMN_NAME"))) {
						conditions.put(table, "`OrgId` = ?");
					}
				}
			}
			if ("VPOrganization".equalsIgnoreCase(table)) {
				conditions.put(table, "`Id` = ?");
			}
			List<String[]> list = new ArrayList<String[]>();
			try (ResultSet rs = meta.getImportedKeys(connection.getCatalog(), null, table)) {
				while (rs.next()) {
					list.add(new String[] { rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_NAME"), rs.getString("PKCOLUMN_NAME") });
				}
			}
			keys.put(table, list);
		}
		// round by round, the tables whose rows refer to, or are referred to by, rows found before
		for (boolean found = true; found;) {
			Map<String, String> known = new LinkedHashMap<String, String>(conditions);
			found = false;
			for (String table : tables) {
				if (known.containsKey(table)) {
					continue;
				}
				StringBuilder condition = new StringBuilder();
				for (String[] key : keys.get(table)) {
					if (known.containsKey(key[1]) && !key[1].equals(table)) {
						condition.append(condition.length() == 0 ? "" : " OR ").append('`').append(key[0]).append("` IN (SELECT `")
								.append(key[2]).append("` FROM `").append(key[1]).append("` WHERE ").append(known.get(key[1])).append(')');
					}
				}
				for (Map.Entry<String, String> other : known.entrySet()) {
					for (String[] key : keys.get(other.getKey())) {
						if (key[1].equals(table)) {
							condition.append(condition.length() == 0 ? "" : " OR ").append('`').append(key[2]).append("` IN (SELECT `")
									.append(key[0]).append("` FROM `").append(other.getKey()).append("` WHERE ").append(other.getValue()).append(')');
						}
					}
				}
				if (condition.length() > 0) {
					conditions.put(table, condition.toString());
					found = true;
				}
			}
		}
		return conditions;
	}

	/** Binds the organization's id to every "?" of the statement's condition. */
	public static PreparedStatement prepare(Connection connection, String sql, int orgId) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(sql);
		for (int i = 1, n = sql.split("\\?", -1).length; i < n; i++) {
			ps.setInt(i, orgId);
		}
		return ps;
	}

	private static void exportTable(Connection connection, String table, String condition, int orgId, Writer out) throws SQLException, IOException {
		try (PreparedStatement ps = prepare(connection, "SELECT * FROM `" + table + "` WHERE " + condition, orgId)) {
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				int columns = meta.getColumnCount();
				StringBuilder head = new StringBuilder("INSERT INTO `").append(table).append("` (");
				for (int i = 1; i <= columns; i++) {
					head.append(i > 1 ? ", " : "").append('`').append(meta.getColumnName(i)).append('`');
				}
				head.append(") VALUES (");
				while (rs.next()) {
					StringBuilder row = new StringBuilder(head);
					for (int i = 1; i <= columns; i++) {
						if (i > 1) {
							row.append(", ");
						}
						appendValue(rs.getObject(i), row);
					}
					out.write(row.append(");\n").toString());
				}
			}
		}
	}

	private static void appendValue(Object value, StringBuilder out) {
		if (value == null) {
			out.append("NULL");
		} else if (value instanceof Number) {
			out.append(value);
		} else if (value instanceof Boolean) {
			out.append(((Boolean) value).booleanValue() ? "1" : "0");
		} else if (value instanceof byte[]) {
			out.append("X'");
			for (byte b : (byte[]) value) {
				out.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			out.append('\'');
		} else {
			String text = value.toString();
			out.append('\'');
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				switch (c) {
					case '\'':
						out.append("\\'");
						break;
					case '\\':
						out.append("\\\\");
						break;
					case '\n':
						out.append("\\n");
						break;
					case '\r':
						out.append("\\r");
						break;
					case 0:
						out.append("\\0");
						break;
					default:
						out.append(c);
				}
			}
			out.append('\'');
		}
	}
}
