// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.proxy;

/** Implemented by every proxy that ProxyBuilder makes. */
public interface Proxy {
	/** The class of the instance that was proxied. */
	Class<?> getResolvedClass();
}
