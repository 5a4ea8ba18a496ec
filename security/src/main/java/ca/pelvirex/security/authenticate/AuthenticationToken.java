/*
 * Abstract token base holding a user name fixed at construction; subclasses may reassign the
 * protected field.
 */
package ca.pelvirex.security.authenticate;

public abstract class AuthenticationToken 
{

	protected String username;

	public AuthenticationToken(String username)
	{
		this.username = username;
	}
	
	public String getUserName()
	{
		return username;
	}
	
}
