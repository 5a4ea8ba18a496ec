/*
 * Runtime SecurityException subtype that only passes its message to the superclass.
 */
package ca.pelvirex.security;

public class TooManyAttemptsException extends SecurityException 
{


	private static final long serialVersionUID = 1L;

	public TooManyAttemptsException(String msg)
	{
		super(msg);
	}
	
}
