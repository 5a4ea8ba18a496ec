// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.repository;

import ca.pelvirex.repository.jdbc.JDBCRepository;

/** The one repository of this run: JDBC, at the URL that JDBCRepository.CFG_URL names. */
public class RepositoryManager {
	private static final JDBCRepository repository = new JDBCRepository();

	public static ObjectRepository getRepository() {
		return repository;
	}
}
