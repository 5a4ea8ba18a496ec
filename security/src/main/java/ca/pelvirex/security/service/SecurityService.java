/*
 * Published login service with a three-argument login, a four-argument login that takes agreement
 * acceptance, a reader for the agreement text, and logout. The type and every member except logout
 * carry the anonymous-access mark.
 */
package ca.pelvirex.security.service;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.security.DisabledException;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.user.User;
import ca.pelvirex.service.Service;

import java.io.IOException;
import java.io.InputStream;

@Permission.AnonymousAccess
@Publish
public interface SecurityService extends Service 
{
	
	@Permission.AnonymousAccess
	User login(String username, String password, boolean stayLogged)
	throws LoginAgreementException,SecurityException,DisabledException,Exception;

	@Permission.AnonymousAccess
	User login(String username, String password, boolean stayLogged, boolean acceptClickthru)
	throws SecurityException;

	@Permission.AnonymousAccess
	InputStream getLoginAgreement() 
	throws IOException;
	
	/**
	 * The only member without its own anonymous-access mark.
	 */
	boolean logout() throws Exception;
	
}
