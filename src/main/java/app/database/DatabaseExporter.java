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
import java.util.List;

/**
 * Exports the rows of one organization from a MySQL or MariaDB database as SQL: an INSERT
 * statement for every row, of every table that has an OrgId column, whose OrgId is the
 * organization's. The statements go to database.sql in the given folder, table by table.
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
			for (String table : listOrganizationTables(connection)) {
				exportTable(connection, table, orgId, out);
			}
		} catch (SQLException e) {
			throw new IOException("Cannot export organization #" + orgId + " from " + url, e);
		}
	}

	// the tables that have an OrgId column
	private static List<String> listOrganizationTables(Connection connection) throws SQLException {
		List<String> tables = new ArrayList<String>();
		DatabaseMetaData meta = connection.getMetaData();
		try (ResultSet rs = meta.getTables(connection.getCatalog(), null, "%", new String[] { "TABLE" })) {
			while (rs.next()) {
				tables.add(rs.getString("TABLE_NAME"));
			}
		}
		List<String> result = new ArrayList<String>();
		for (String table : tables) {
			try (ResultSet rs = meta.getColumns(connection.getCatalog(), null, table, "%")) {
				while (rs.next()) {
					if ("OrgId".equalsIgnoreCase(rs.getString("COLUMN_NAME"))) {
						result.add(table);
						break;
					}
				}
			}
		}
		return result;
	}

	private static void exportTable(Connection connection, String table, int orgId, Writer out) throws SQLException, IOException {
		try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM `" + table + "` WHERE OrgId = ?")) {
			ps.setInt(1, orgId);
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
