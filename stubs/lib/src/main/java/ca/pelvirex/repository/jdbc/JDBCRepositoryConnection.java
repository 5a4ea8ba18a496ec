// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.repository.jdbc;

import ca.pelvirex.java.proxy.Proxy;
import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLMappings;
import ca.pelvirex.repository.proxy.PersistentObjectBuilder;
import ca.pelvirex.repository.util.PersistentObject;

import java.sql.Connection;
import java.sql.SQLException;

/** One JDBC connection, with its one transaction; what is not committed is rolled back when returned. */
class JDBCRepositoryConnection implements ObjectRepositoryConnection, Transaction {
	private final Connection sql;

	JDBCRepositoryConnection(Connection sql) {
		this.sql = sql;
	}

	public Transaction getTransaction() {
		return this;
	}

	public void commitTransaction() {
		try {
			sql.commit();
		} catch (SQLException e) {
			throw new IllegalStateException("Error committing", e);
		}
	}

	/** Adds a row for the object; returns it as a PersistentObject carrying the row's id. */
	public PersistentObject add(Object object, Transaction tx) {
		try {
			long id = mapping(object).insert(sql, object);
			PersistentObject added = (PersistentObject) new PersistentObjectBuilder(object).build();
			added.setPersistentId(id);
			return added;
		} catch (SQLException e) {
			throw new IllegalStateException("Error adding: " + object, e);
		}
	}

	/**
	 * Writes the object: a PersistentObject into its row, a plain object into the stored row it
	 * stands for (JSQLClassMapping.findStored). Where there is no such row, adds one (and a
	 * PersistentObject takes its id).
	 */
	public void update(Object object, Transaction tx) {
		try {
			JSQLClassMapping m = mapping(object);
			Long id = object instanceof PersistentObject ? ((PersistentObject) object).getPersistentId()
					: m.findStored(sql, object);
			if (id == null || !m.update(sql, id, object)) {
				id = m.insert(sql, object);
				if (object instanceof PersistentObject)
					((PersistentObject) object).setPersistentId(id);
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Error updating: " + object, e);
		}
	}

	public void returnToRepository() {
		try {
			sql.rollback();
			sql.close();
		} catch (SQLException e) {
			throw new IllegalStateException("Error closing", e);
		}
	}

	private static JSQLClassMapping mapping(Object object) {
		Class<?> c = object instanceof Proxy ? ((Proxy) object).getResolvedClass() : object.getClass();
		return JSQLMappings.getJSQLMappingQuiet(c);
	}
}
