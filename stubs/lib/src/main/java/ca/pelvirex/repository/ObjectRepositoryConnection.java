// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.repository;

import ca.pelvirex.repository.util.PersistentObject;

public interface ObjectRepositoryConnection {
	Transaction getTransaction();

	PersistentObject add(Object object, Transaction tx);

	void update(Object object, Transaction tx);

	void returnToRepository();
}
