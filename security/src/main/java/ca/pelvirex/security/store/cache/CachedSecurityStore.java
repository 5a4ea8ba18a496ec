/*
 * Marks a security store that the caching proxy already wraps, so the builder does not wrap it
 * again.
 */
package ca.pelvirex.security.store.cache;

import ca.pelvirex.security.store.SecurityStore;

public interface CachedSecurityStore extends SecurityStore {

}
