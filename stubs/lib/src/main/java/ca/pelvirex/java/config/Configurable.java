// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.config;

/** Marks a type whose instances carry configuration. */
public interface Configurable {
}
