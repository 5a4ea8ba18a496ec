package ca.pelvirex.security.authorize;

import ca.pelvirex.java.annotations.Register;
import ca.pelvirex.security.user.User;

/**
 *  
 * Interface to allow Authorization for the Security class.
 *
 */
@Register
public interface Authorizer 
{
	/**
	 * remember asks that the user be kept, so isAuthorized can return it later.
	 */
	void authorize(User user, boolean remember)
	throws SecurityException;
	
	/**
	 * @return the user if already remembered as authorized
	 */
	User isAuthorized()
	throws SecurityException;
	
	void logout();
}
