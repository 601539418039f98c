/*
 * Stand-in for the ORM runtime's table of database kinds, keyed by the runtime's database flags
 * (2 MySQL, 8 SQL Server, 16 Oracle, 256 PostgreSQL, 524288 H2).
 */
package org.orm.cfg;

public class JDBCSettings {

	public static final int MYSQL = 2;
	public static final int MSSQL = 8;
	public static final int ORACLE = 16;
	public static final int POSTGRESQL = 256;
	public static final int H2 = 524288;

	/** The driver and dialect of that kind; an unknown flag gives the H2 one. */
	public JDBCConnectionSetting getDefaultJDBCConnectionSetting(int database) {
		switch (database) {
			case MYSQL:
				return new JDBCConnectionSetting("org.mariadb.jdbc.Driver", "org.hibernate.dialect.MySQL57Dialect");
			case MSSQL:
				return new JDBCConnectionSetting("net.sourceforge.jtds.jdbc.Driver", "org.hibernate.dialect.SQLServer2012Dialect");
			case ORACLE:
				return new JDBCConnectionSetting("oracle.jdbc.OracleDriver", "org.hibernate.dialect.Oracle12cDialect");
			case POSTGRESQL:
				return new JDBCConnectionSetting("org.postgresql.Driver", "org.hibernate.dialect.PostgreSQL10Dialect");
			default:
				return new JDBCConnectionSetting("org.h2.Driver", "org.hibernate.dialect.H2Dialect");
		}
	}
}
