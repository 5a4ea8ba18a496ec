/*
 * Checks how Security hashes and salts passwords, and how the password validator's rules guard
 * UserImpl.setPassword. DigitSecurity adds a rule of at least one digit. The @BeforeClass step
 * names DigitSecurity in the instanceClass system property, so Security uses that subclass for
 * these tests. The user helper reuses or creates passwordTestUser with a password that meets the
 * rule. The last test uses a separate validator to show that a maximum on symbols is enforced.
 */
package test.ca.pelvirex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ca.pelvirex.security.Security;
import ca.pelvirex.security.store.InvalidPasswordException;
import ca.pelvirex.security.store.PasswordValidator;
import ca.pelvirex.security.store.UserImpl;
import ca.pelvirex.security.user.User;

import java.security.MessageDigest;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

/** Password hashing and the validator's rules, through UserImpl.setPassword; a maximum of symbols. */
public class PasswordTest {
    /** Also requires a digit; chosen by the instanceClass setting. */
    public static class DigitSecurity extends Security {
        @Override
        protected void doInit() {
            PasswordValidator validator = new PasswordValidator();
            // Requires at least one character from NUMBERS; the maximum given is the length of
            // that string.
            validator.addRequirement(PasswordValidator.NUMBERS, 1, PasswordValidator.NUMBERS.length());
            setPasswordValidator(validator);
        }
    }

    @BeforeClass
    public static void useDigitSecurity() {
        System.setProperty("instanceClass", DigitSecurity.class.getName());
    }

    static UserImpl user() {
        User u = Security.getUser("passwordTestUser");
        return (UserImpl) (u != null ? u : Security.createUser("passwordTestUser", "first1pass", null));
    }

    @Test
    public void hashAndSalt() throws Exception {
        // The expected value is built by hand: the SHA digest of "pass1:joe", Base64 encoded and
        // prefixed with "{SHA}", so salt("pass1", "joe") must yield "pass1:joe".
        byte[] sha = MessageDigest.getInstance("SHA").digest("pass1:joe".getBytes());
        assertEquals("{SHA}" + Base64.getEncoder().encodeToString(sha), Security.hash(Security.salt("pass1", "joe")));
        UserImpl user = user();
        user.setPassword("second2pass");
        // the store hashes "name:password" (salt() gives "password:name", for LDAP)
        assertEquals(Security.hash(user.getName() + ":second2pass"), user.getPasswordHash());
    }

    @Test
    public void setPasswordKeepsTheRules() {
        UserImpl user = user();
        String hash = user.getPasswordHash();
        // "nodigits" lacks the digit that DigitSecurity requires; the other two must be refused by
        // the validator's other rules.
        for (String bad : new String[] { "abc12", "with space1", "nodigits" }) {
            try {
                user.setPassword(bad);
                fail("taken: " + bad);
            } catch (InvalidPasswordException expected) {
                // A refused password must leave the stored hash unchanged, so validation has to
                // happen before anything is overwritten.
                assertEquals(hash, user.getPasswordHash());
            }
        }
    }

    @Test
    public void symbolsOverTheMaximumAreRefused() {
        PasswordValidator validator = new PasswordValidator();
        // At most one symbol and none required: "one!symbol" has one and passes, "two!sym@bols"
        // has two and must throw.
        validator.addRequirement(PasswordValidator.SYMBOLS, 0, 1);
        validator.validate("one!symbol");
        try {
            validator.validate("two!sym@bols");
            fail("two symbols taken");
        } catch (InvalidPasswordException expected) {
        }
    }
}
