package ca.pelvirex.security.authenticate;

/**
 * Token for authenticating by user name and password.
 */
public class PasswordToken extends AuthenticationToken
{
	private final String password;

	public PasswordToken(String username, String password)
	{
		super(username);
		this.password = password;
	}

	public String getPassword()
	{
		return password;
	}
}
