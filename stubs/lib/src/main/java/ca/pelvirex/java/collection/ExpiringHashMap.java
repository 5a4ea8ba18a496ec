// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.collection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** A map whose entries vanish a fixed time after they were put. */
public class ExpiringHashMap<K, V> extends HashMap<K, V> {
	private static final long serialVersionUID = 1L;
	private final long expireMs;
	private final Map<Object, Long> putTimes = new HashMap<Object, Long>();

	public ExpiringHashMap(long expireMs) {
		this.expireMs = expireMs;
	}

	private synchronized void expire() {
		long now = System.currentTimeMillis();
		for (Iterator<Map.Entry<Object, Long>> i = putTimes.entrySet().iterator(); i.hasNext();) {
			Map.Entry<Object, Long> e = i.next();
			if (now - e.getValue() >= expireMs) {
				super.remove(e.getKey());
				i.remove();
			}
		}
	}

	@Override
	public synchronized V put(K key, V value) {
		putTimes.put(key, System.currentTimeMillis());
		return super.put(key, value);
	}

	@Override
	public synchronized V get(Object key) {
		expire();
		return super.get(key);
	}

	@Override
	public synchronized boolean containsKey(Object key) {
		expire();
		return super.containsKey(key);
	}

	@Override
	public synchronized java.util.Collection<V> values() {
		expire();
		return super.values();
	}

	@Override
	public synchronized V remove(Object key) {
		putTimes.remove(key);
		return super.remove(key);
	}

	@Override
	public synchronized void clear() {
		putTimes.clear();
		super.clear();
	}
}
