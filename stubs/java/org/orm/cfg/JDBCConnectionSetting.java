/*
 * Stand-in for the ORM runtime's JDBC settings of one database kind: its driver class and the
 * Hibernate dialect that speaks to it.
 */
package org.orm.cfg;

public class JDBCConnectionSetting {

	private final String driverClass;
	private final String dialect;

	JDBCConnectionSetting(String driverClass, String dialect) {
		this.driverClass = driverClass;
		this.dialect = dialect;
	}

	public String getDriverClass() {
		return driverClass;
	}

	public String getDialect() {
		return dialect;
	}
}
