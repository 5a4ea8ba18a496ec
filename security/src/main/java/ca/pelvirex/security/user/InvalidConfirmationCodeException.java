/*
 * Exception for a confirmation code that does not match.
 * UserManagementModuleImpl.assertConfirmationCode throws it. The no-argument form supplies a
 * default message.
 */
package ca.pelvirex.security.user;

public class InvalidConfirmationCodeException extends SecurityException
  {
    private static final long serialVersionUID = 1L;
    public InvalidConfirmationCodeException(String msg)
      {
        super(msg);
      }
    public InvalidConfirmationCodeException()
      {
        super("Invalid confirmation code");
      }
  }
