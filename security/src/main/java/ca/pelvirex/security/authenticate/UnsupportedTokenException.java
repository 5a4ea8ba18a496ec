/*
 * SecurityException whose message is the rejected token's runtime class name; a null token fails
 * with NullPointerException instead.
 */
package ca.pelvirex.security.authenticate;

public class UnsupportedTokenException  extends SecurityException
{

	private static final long serialVersionUID = 1L;

	public UnsupportedTokenException(AuthenticationToken token)
	{
		super("unsupported token: "+token.getClass().getName());
	}
		
}
