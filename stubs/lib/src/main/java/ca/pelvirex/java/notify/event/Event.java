// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.notify.event;

/** Base of the events sent through the MessageBus. */
public abstract class Event {
}
