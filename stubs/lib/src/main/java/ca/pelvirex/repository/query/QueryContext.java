// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.repository.query;

import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.RepositoryManager;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLMappings;
import ca.pelvirex.xml.io.ClassTransformer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** A query on one class's table: its conditions (all must hold) and order. */
public class QueryContext<E> {
	private final Class<E> type;
	private final JSQLClassMapping mapping;
	private final List<String> conditions = new ArrayList<String>();
	private final List<String> values = new ArrayList<String>();
	private String orderField;

	public QueryContext(Class<E> type) {
		this.type = type;
		this.mapping = JSQLMappings.getJSQLMappingQuiet(type);
	}

	/** The field equals the value (a list field: holds it), or where like, is like it. */
	public void addCondition(String field, boolean like, Object value) {
		conditions.add(mapping.condition(field, like));
		values.add(ClassTransformer.text(value));
	}

	public void setOrderField(String field) {
		mapping.column(field);
		this.orderField = field;
	}

	/** The matching objects, in the order field's order, else in the order they were added. */
	@SuppressWarnings("unchecked")
	public List<E> getObjects() {
		String sql = "select ID, XML from " + mapping.getTableName();
		if (!conditions.isEmpty())
			sql += " where " + String.join(" and ", conditions);
		sql += " order by " + (orderField == null ? "" : mapping.column(orderField) + ", ") + "ID";
		List<E> found = new ArrayList<E>();
		try (Connection c = ((JDBCRepository) RepositoryManager.getRepository()).createSQLConnection()) {
			mapping.createTable(c);
			try (PreparedStatement s = c.prepareStatement(sql)) {
				for (int i = 0; i < values.size(); i++)
					s.setString(i + 1, values.get(i));
				try (ResultSet rs = s.executeQuery()) {
					while (rs.next())
						found.add((E) mapping.read(rs.getLong(1), rs.getString(2)));
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Error querying " + type.getName(), e);
		}
		return found;
	}

	/** The first matching object. */
	public E getObject() throws NoSuchObjectException {
		List<E> found = getObjects();
		if (found.isEmpty())
			throw new NoSuchObjectException("No " + type.getName() + " where " + conditions + " " + values);
		return found.get(0);
	}
}
