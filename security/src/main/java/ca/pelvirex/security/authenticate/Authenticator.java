package ca.pelvirex.security.authenticate;

import ca.pelvirex.security.AuthenticationFailedException;
import ca.pelvirex.security.user.User;

/**
 * Authenticates users
 */
public interface Authenticator 
{

	/***
	 * Decides whether this authenticator supports tokens of type clazz.
	 * 
	 * @param clazz Token Type
	 * @return true if this backend can authenticate users with the given
	 *         Class of Token.
	 */
	boolean accepts(Class<? extends AuthenticationToken> clazz);
	
	/***
	 * Attempts to authenticate the user with the given AuthenticationToken.
	 * Returns the User if it worked, throws AuthenticationFailedException
	 * if authentication fails, and throws a SecurityException if the
	 * authenticator does not support authentication by the given token.
	 * 
	 * @param token
	 * @return the authenticated user
	 */
	User authenticate(AuthenticationToken token) 
	throws AuthenticationFailedException, SecurityException;
		
}
