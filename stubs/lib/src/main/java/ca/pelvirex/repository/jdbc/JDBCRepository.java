// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.repository.jdbc;

import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.repository.ObjectRepository;
import ca.pelvirex.repository.ObjectRepositoryConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** An object repository in a database reached by JDBC (H2 by default), a table per class. */
public class JDBCRepository implements ObjectRepository {
	public static final StringConfigurationEntry CFG_URL = new StringConfigurationEntry("repositoryURL",
			"jdbc:h2:./var/repository;DB_CLOSE_DELAY=-1", "JDBC URL of the object repository");

	public ObjectRepositoryConnection takeConnection() {
		try {
			return new JDBCRepositoryConnection(createSQLConnection());
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot connect to: " + CFG_URL.getStringValue(), e);
		}
	}

	/** A new connection, not in auto-commit mode. */
	public Connection createSQLConnection() throws SQLException {
		Connection c = DriverManager.getConnection(CFG_URL.getStringValue());
		c.setAutoCommit(false);
		return c;
	}
}
