/*
 * Event carrying the updated SecurityObject in a public, reassignable field.
 */
package ca.pelvirex.security.event;

import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.security.SecurityObject;

public class UpdatedEvent extends Event
{
	public SecurityObject obj;
	
	public UpdatedEvent(SecurityObject obj)
	{
		this.obj = obj;
	}
}
