/*
 * Logs users in and out through Security, gating the plain login on the agreement file
 * var/security/login_agreement.txt, a path resolved against the working directory. A client whose
 * plain login throws LoginAgreementException can read the text and call the four-argument login
 * with true, which authenticates without looking at the file.
 */
package ca.pelvirex.security.service;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.user.SecureThread;
import ca.pelvirex.security.user.User;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Login and logout service, requiring acceptance of the login agreement
 * when one is present.
 */
@Publish
public class SecurityServiceImpl implements SecurityService 
{

	@Override
	public User login(String username, String password, boolean stayLogged)
	throws Exception
	{
		File loginClickThru = new File("var/security/login_agreement.txt");
		if (loginClickThru.exists())
		{
			// The whole file is read into the exception message, so no authentication happens
			// while the file exists.
			throw new LoginAgreementException(IOUtil.readFromFile(loginClickThru));
		}
		
		return Security.authenticate(username,password,stayLogged);
	}

	@Override
	public User login(String username, String password, boolean stayLogged,
			boolean acceptClickthru)
	throws SecurityException 
	{
		if (acceptClickthru)
		{
			User user = Security.authenticate(username,password,stayLogged);	
			// The user is recorded through SecureThread.setUser only when the calling thread is a
			// SecureThread.
			Thread t = Thread.currentThread();
			if (t instanceof SecureThread)
			{
				SecureThread.setUser(user);	
			}
			
			return user;
		}
		else
		{
			throw new SecurityException("Click thru not accepted.");
		}
	}

	@Override
	public boolean logout() throws Exception
	{
		// SecureThread is cleared only after Security reports a successful logout; a false result
		// leaves it untouched.
		if (!Security.logout())
		{
			return false;
		}
		SecureThread.logout();
		return true;
	}
	
	@Override
	public InputStream getLoginAgreement() throws IOException 
	{
		File loginClickThru = new File("var/security/login_agreement.txt");
		if (loginClickThru.exists())
		{
			return new BufferedInputStream(
			new FileInputStream(loginClickThru));
		}
		else
		{
			// Null means no agreement file exists, so callers must handle it.
			return null;
		}
	}

}
