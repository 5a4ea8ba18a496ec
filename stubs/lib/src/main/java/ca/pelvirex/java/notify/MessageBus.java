// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.notify;

import ca.pelvirex.java.notify.event.Event;

import org.apache.log4j.Logger;

/** Where events are sent; this stand-in has no subscribers and logs each event. */
public class MessageBus {
	private static final Logger log = Logger.getLogger(MessageBus.class);

	public static void notify(Object source, Event event) {
		log.debug(source + ": " + event.getClass().getSimpleName());
	}
}
