// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.run;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/** An Enumeration over a List. */
public class ListEnumeration<E> implements Enumeration<E> {
	private final Iterator<E> items;

	public ListEnumeration(List<E> list) {
		this.items = list.iterator();
	}

	@Override
	public boolean hasMoreElements() {
		return items.hasNext();
	}

	@Override
	public E nextElement() {
		return items.next();
	}
}
