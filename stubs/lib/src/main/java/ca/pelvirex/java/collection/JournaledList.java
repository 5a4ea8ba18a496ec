// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.collection;

import java.util.List;

/** A list that journals what was added to it and removed from it. */
public interface JournaledList<E> extends List<E> {
	List<E> getAdded();

	List<E> getRemoved();

	/** Returns what was added and clears that journal. */
	List<E> takeAdded();

	/** Returns what was removed and clears that journal. */
	List<E> takeRemoved();

	/** Adds without journaling, unless already held. */
	boolean addQuietly(E item);

	/** Removes without journaling. */
	boolean removeQuietly(Object item);

	void clearModifications();
}
