/*
 * SecurityException whose message asks for login(user,pass,true) and appends the given agreement
 * text.
 */
package ca.pelvirex.security.service;

public class LoginAgreementException extends SecurityException 
{

	public LoginAgreementException(String clickthru)
	{
		super("Please review the following agreement and call login(user,pass,true) to login:\n"
		+clickthru);
	}
	
}
