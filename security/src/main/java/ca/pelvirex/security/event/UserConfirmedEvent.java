/*
 * Event carrying the confirmed User in a final field set at construction.
 */
package ca.pelvirex.security.event;

import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.security.user.User;

public class UserConfirmedEvent extends Event
{
	public final User user;

	public UserConfirmedEvent(User u)
	{
		this.user = u;
	}

}
