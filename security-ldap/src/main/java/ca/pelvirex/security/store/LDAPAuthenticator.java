package ca.pelvirex.security.store;

import ca.pelvirex.security.Security;
import ca.pelvirex.security.authenticate.AuthenticationToken;
import ca.pelvirex.security.authenticate.Authenticator;
import ca.pelvirex.security.authenticate.PasswordToken;
import ca.pelvirex.security.user.User;

import java.io.IOException;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;

import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.shared.ldap.model.exception.LdapAuthenticationException;
import org.apache.directory.shared.ldap.model.exception.LdapException;
import org.apache.directory.shared.ldap.model.name.Dn;
import org.apache.log4j.Logger;

/**
 * Looks up the user using a LDAPSecurityBridge, and logs them in if they exist.
 *
 */
public class LDAPAuthenticator implements Authenticator {
    private static final Logger log = Logger.getLogger(LDAPAuthenticator.class);

    private final LDAPSecurityBridge ldap;

    public LDAPAuthenticator(LDAPSecurityBridge bridge) {
        this.ldap = bridge;
    }

    /**
     * Only the exact PasswordToken class is accepted here, while authenticate() also takes
     * subclasses through instanceof.
     */
    public boolean accepts(Class<? extends AuthenticationToken> tokenClass) {
        if (tokenClass.equals(PasswordToken.class)) {
            return true;
        }
        return false;
    }

    public User authenticate(AuthenticationToken token) throws SecurityException {

        if ((token instanceof PasswordToken) == false) {
            throw new SecurityException("Only password tokens are supported.");
        }

        try {
            // The finally block closes the connection on every path, before any catch clause
            // runs.
            LdapConnection conn = ldap.getConnection();
            try {
                Dn userDN = ldap.getUserDN(token.getUserName(), conn);
                if (userDN == null) {
                    throw new SecurityException("Invalid username/password");
                }
                return authenticate(userDN, token, conn);
            } finally {
                conn.close();
            }
        } catch (AuthenticationException e) {
            throw new SecurityException("Invalid username/password");
        } catch (SecurityException e) {
            throw e; // an unknown user, already a login failure
        } catch (Exception e) {
            throw new SecurityException("Error authenticating user",e);
        }
    }

    /**
     * Binds as the user, then looks the user up on that same connection, so the lookup runs with
     * the user's own bind.
     */
    protected User authenticate(Dn userDN, AuthenticationToken token, LdapConnection conn) throws NamingException, LdapException, IOException {
        String password = ((PasswordToken)token).getPassword();
        if (password == null || password.length() == 0) {
            // an empty password would be an unauthenticated bind, which the server accepts
            throw new AuthenticationException("Invalid username/password");
        }
        // the library writes a password salted (as LDAPSecurityStore.authenticate binds); one put
        // in the directory by hand is plain
        try {
            conn.bind(userDN, Security.salt(password, token.getUserName()));
        } catch (LdapException e) {
            try {
                conn.bind(userDN, password);              // should throw an exception if invalid
            } catch (LdapAuthenticationException ae) {
                throw new AuthenticationException("Invalid username/password");
            }
        }
        return ldap.getUserByDN(userDN, conn);
    }

}
