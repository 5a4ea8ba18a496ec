/*
 * Returns the given store unchanged when it already is a CachedSecurityStore. Otherwise it builds
 * a proxy around the store with ProxyBuilder and a new CachedSecurityStoreInterceptor, so each
 * build of a plain store gets its own empty cache.
 */
package ca.pelvirex.security.store.cache;

import ca.pelvirex.java.proxy.ProxyBuilder;
import ca.pelvirex.security.store.SecurityStore;

public class CachedSecurityStoreBuilder {

	private final SecurityStore store;

	public CachedSecurityStoreBuilder(final SecurityStore instance) {
		this.store = instance;
	}

	public SecurityStore build() {
		ProxyBuilder builder = null;
		CachedSecurityStore result = null;
		
		if (store instanceof CachedSecurityStore) {
			result = (CachedSecurityStore) this.store;	
		} else {
			builder = new ProxyBuilder(this.store);
			builder.addInterceptor(new CachedSecurityStoreInterceptor());	
		}
		
		if (builder != null) {
			result = (CachedSecurityStore) builder.build();
		}
		
		return result;
	}
	
}
