/*
 * Event carrying the added SecurityObject in a public, reassignable field.
 */
package ca.pelvirex.security.event;

import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.security.SecurityObject;

public class AddedEvent extends Event
{
	public SecurityObject obj;
	
	public AddedEvent(SecurityObject obj)
	{
		this.obj = obj;
	}
}
