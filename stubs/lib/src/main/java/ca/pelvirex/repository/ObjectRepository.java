// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.repository;

public interface ObjectRepository {
	ObjectRepositoryConnection takeConnection();
}
