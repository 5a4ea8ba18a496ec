/*
 * Keeps one user's account flags and confirmation code. needsPassword can be raised, disabled
 * changes only when Security reports an administrator, and generated codes are checked by
 * checkConfirmationCode, which returns a boolean, or by assertConfirmationCode, which throws
 * InvalidConfirmationCodeException.
 */
package ca.pelvirex.security.user;

import ca.pelvirex.java.annotations.Required;
import ca.pelvirex.java.annotations.xml.XMLNodeName;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.store.UserModuleImpl;

/**
 * Operates on the user - disables the account, forces a password change, etc.
 */
@XMLNodeName("management-module")
@Required
public class UserManagementModuleImpl extends UserModuleImpl implements UserManagementModule
  {
    /**
     * An annotation on a declaration that names several variables applies to each of them, so
     * confirmed, needsPassword and disabled all carry it. confirmationCode does not.
     */
    @XMLNodeType("attribute")
    private boolean confirmed, needsPassword, disabled;
    private String confirmationCode;

    
    protected UserManagementModuleImpl()
      {

      }
    public void setPasswordChangeRequired()
    {
        needsPassword = true;
    }

    public void setDisabled(boolean disabled)
    {
        if (!Security.isAdministratorUser())
          throw new SecurityException("Must be administrator");
        this.disabled = disabled;
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    public void setConfirmed(boolean b)
    {
        confirmed = b;
    }

    public boolean passwordChangeRequired()
    {
        return needsPassword;
    }
    /**
     * Verifies that the confirmation code is valid.
     */
    public boolean checkConfirmationCode(String code)
      {
        // Returns false only when a code has been generated and differs from the input. With no
        // code yet, any input passes, including null.
        if(confirmationCode != null && !confirmationCode.equals(code))
          {
            Security.log.warn("Confirmation code incorrect for: "+getUser().getName());
            return false;
          }
        if (!confirmed )
          {
            Security.log.info("User is now confirmed: "+getUser().getName());
          }
        return true;
      }
    public boolean isConfirmed()
      {
        return confirmed;
      }
    @Override
    public String generateConfirmationCode()
      {
        // Each call replaces the previous code, so only the newest code is accepted afterwards.
        confirmationCode = TextUtil.generateRandomAlphaString(8);
        return confirmationCode;
      }
    public void assertConfirmationCode(String code) throws InvalidConfirmationCodeException
      {
        // Confirmed users, and users with no generated code, pass without a comparison. Otherwise
        // a null or different code throws, for example "abc" against a stored "QWERTYUI".
        if(confirmed || confirmationCode == null)
          return;
        
        if (confirmationCode.equals(code))
          return;
        else
          throw new InvalidConfirmationCodeException();
      }
  }
