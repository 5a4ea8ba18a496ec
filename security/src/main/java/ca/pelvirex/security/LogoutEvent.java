/*
 * Event that carries the user being logged out and a public mutable flag, which starts as true.
 */
package ca.pelvirex.security;

import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.security.user.User;

/**
 * Fired on logout.
 */
public class LogoutEvent extends Event {

	public final User user;
	
	public boolean continueLogout = true;
	
	public LogoutEvent(User user){
		this.user = user;
	}
}
