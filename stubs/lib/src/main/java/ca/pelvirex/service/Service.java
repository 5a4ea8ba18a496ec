// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.service;

/** Marks an interface that a service host publishes. */
public interface Service {
}
