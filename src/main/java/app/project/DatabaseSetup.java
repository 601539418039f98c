/*
 * Turns the stored database settings into Hibernate connection properties for the persistent
 * manager. configure keeps the settings for getSettings and maps the database type to a JDBC
 * setting that supplies the driver class and dialect. It builds the connection URL from host, port
 * and name unless a complete URL is given.
 */
package app.project;

import java.util.Properties;

import org.orm.cfg.JDBCConnectionSetting;
import org.orm.cfg.JDBCSettings;

import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.shared.admin.AdDatabaseSettingDTO;

/**
 * Hands the database settings of WEB-INF/vpserver.properties to the persistent manager. Database
 * types: 1 Oracle, 2 MySQL/MariaDB, 3 SQL Server, 4 PostgreSQL, 5 (the default) an embedded H2
 * file whose path is the database name.
 */
public class DatabaseSetup {

	/**
	 * Set only by configure; getSettings returns null until configure has run.
	 */
	private static AdDatabaseSettingDTO settings;

	public static void configure(AdDatabaseSettingDTO settings) {
		DatabaseSetup.settings = settings;
		JDBCConnectionSetting jdbc = new JDBCSettings().getDefaultJDBCConnectionSetting(getDatabaseFlag(settings.getDbType()));
		Properties properties = new Properties();
		properties.setProperty("hibernate.connection.driver_class", jdbc.getDriverClass());
		properties.setProperty("hibernate.dialect", jdbc.getDialect());
		properties.setProperty("hibernate.connection.url", buildJdbcUrl(settings));
		// A null user or password becomes empty text, since Properties rejects null values.
		properties.setProperty("hibernate.connection.username", settings.getDbUser() == null ? "" : settings.getDbUser());
		properties.setProperty("hibernate.connection.password", settings.getDbPassword() == null ? "" : settings.getDbPassword());
		// The connection pool holds between 1 and 20 connections.
		properties.setProperty("hibernate.c3p0.min_size", "1");
		properties.setProperty("hibernate.c3p0.max_size", "20");
		VPServerDesignPersistentManager.setConnectionProperties(properties);
	}

	public static AdDatabaseSettingDTO getSettings() {
		return settings;
	}

	private static int getDatabaseFlag(int dbType) {
		switch (dbType) {
			case 1:
				return JDBCSettings.ORACLE;
			case 2:
				return JDBCSettings.MYSQL;
			case 3:
				return JDBCSettings.MSSQL;
			case 4:
				return JDBCSettings.POSTGRESQL;
			default:
				return JDBCSettings.H2;
		}
	}

	private static String buildJdbcUrl(AdDatabaseSettingDTO d) {
		// A complete URL, when flagged, overrides host, port and name.
		if (d.getIsDbConnectionUrl()) {
			return d.getDbConnectionUrl();
		}
		// Example: host "db" and port "5432" give "db:5432"; a null or empty port leaves just
		// "db".
		String host = (d.getDbHost() == null ? "" : d.getDbHost())
				+ (d.getDbPort() == null || d.getDbPort().length() == 0 ? "" : ":" + d.getDbPort());
		switch (d.getDbType()) {
			case 1:
				// The Oracle thin form joins the name with a colon, e.g.
				// "jdbc:oracle:thin:@db:1521:ORCL".
				return "jdbc:oracle:thin:@" + host + ":" + d.getDbName();
			case 2:
				return "jdbc:mysql://" + host + "/" + d.getDbName();
			case 3:
				return "jdbc:jtds:sqlserver://" + host + "/" + d.getDbName();
			case 4:
				return "jdbc:postgresql://" + host + "/" + d.getDbName();
			// Any other type, matching the H2 default of getDatabaseFlag, uses the name alone and
			// ignores host and port.
			default:
				return "jdbc:h2:" + d.getDbName();
		}
	}
}
