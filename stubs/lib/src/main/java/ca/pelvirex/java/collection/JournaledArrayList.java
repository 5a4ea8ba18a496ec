// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JournaledArrayList<E> extends ArrayList<E> implements JournaledList<E> {
	private static final long serialVersionUID = 1L;
	private transient List<E> added = new ArrayList<E>();
	private transient List<E> removed = new ArrayList<E>();

	@Override
	public boolean add(E item) {
		super.add(item);
		if (!removed.remove(item))
			added.add(item);
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends E> items) {
		for (E item : items)
			add(item);
		return !items.isEmpty();
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean remove(Object item) {
		if (!super.remove(item))
			return false;
		if (!added.remove(item))
			removed.add((E) item);
		return true;
	}

	@Override
	public boolean removeAll(Collection<?> items) {
		boolean changed = false;
		for (Object item : items)
			while (remove(item))
				changed = true;
		return changed;
	}

	@Override
	public List<E> getAdded() {
		return new ArrayList<E>(added);
	}

	@Override
	public List<E> getRemoved() {
		return new ArrayList<E>(removed);
	}

	@Override
	public List<E> takeAdded() {
		List<E> taken = getAdded();
		added.clear();
		return taken;
	}

	@Override
	public List<E> takeRemoved() {
		List<E> taken = getRemoved();
		removed.clear();
		return taken;
	}

	/** Adds, once, without journaling: the store mirrors a name on the other side with it. */
	@Override
	public boolean addQuietly(E item) {
		return !contains(item) && super.add(item);
	}

	@Override
	public boolean removeQuietly(Object item) {
		return super.remove(item);
	}

	@Override
	public void clearModifications() {
		added.clear();
		removed.clear();
	}
}
