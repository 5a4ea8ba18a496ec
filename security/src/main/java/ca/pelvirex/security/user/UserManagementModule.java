/*
 * Contract for account state: a password-change flag, a disabled flag, and confirmation through a
 * generated code. assertConfirmationCode checks that code and throws on a mismatch.
 */
package ca.pelvirex.security.user;

public interface UserManagementModule extends UserModule
  {
    public boolean passwordChangeRequired();
    public void setPasswordChangeRequired();
    public void setDisabled(boolean disabled);
    public boolean isDisabled();
    public void setConfirmed(boolean confirmed);
    public String generateConfirmationCode();
    public void assertConfirmationCode(String code) throws InvalidConfirmationCodeException;
    public boolean isConfirmed();
  }
