// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.repository.util;

/**
 * An object kept in the repository: a proxy (PersistentObjectBuilder) that carries the id of its
 * row. The repository itself reads and sets the id.
 */
public interface PersistentObject {
	/** The row's id; null until the object is stored. */
	Long getPersistentId();

	void setPersistentId(Long id);
}
