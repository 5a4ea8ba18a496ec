// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.repository.jdbc;

import ca.pelvirex.repository.ObjectRepository;
import ca.pelvirex.repository.ObjectRepositoryConnection;

import java.sql.Connection;
import java.sql.SQLException;

public class JDBCRepository implements ObjectRepository {
	public ObjectRepositoryConnection takeConnection() {
		throw new UnsupportedOperationException("not yet");
	}

	public Connection createSQLConnection() throws SQLException {
		throw new UnsupportedOperationException("not yet");
	}
}
