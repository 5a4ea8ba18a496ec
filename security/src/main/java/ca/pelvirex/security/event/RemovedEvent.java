/*
 * Event carrying the removed SecurityObject in a public, reassignable field.
 */
package ca.pelvirex.security.event;

import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.security.SecurityObject;

public class RemovedEvent extends Event
{
	public SecurityObject obj;
	
	public RemovedEvent(SecurityObject obj)
	{
		this.obj = obj;
	}
}
