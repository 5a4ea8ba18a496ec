/*
 * Checks a password against optional length bounds, then each character-set requirement in the
 * order added, then the doValidate hook, and throws InvalidPasswordException at the first failure.
 * The constructor adds a requirement that rejects tab, carriage return, newline and space.
 */
package ca.pelvirex.security.store;

import java.util.ArrayList;
import java.util.List;

public class PasswordValidator {
	public static String NUMBERS = "0123456789";
    public static String SYMBOLS = "[]|,.@/\\!#$*()+-_=%0+=";
    public static String ILLEGAL = "\t\r\n ";
    private static final int LENGTH_UNBOUNDED = -1;
    public static final int NONE_ALLOWED = 0;
    private int minLength = LENGTH_DEFAULT;
    private int maxLength = LENGTH_UNBOUNDED;
	private static final int LENGTH_DEFAULT = 6;
    protected final List<CharacterRequirement> requirements = new ArrayList<CharacterRequirement>();
	
    public class CharacterRequirement {
    	final String chars; 
    	final int minAllowed;
    	final int maxAllowed;
    	
    	public CharacterRequirement(String chars, int minAllowed,
				int maxAllowed) {
    		this.chars = chars;
    		this.minAllowed = minAllowed;
    		this.maxAllowed = maxAllowed;
		}

		public void validate(String pass) throws InvalidPasswordException {
			// found counts distinct characters of chars that occur in the password, not
			// occurrences: with NUMBERS, minimum 2 and maximum 3, "a1b1c2" finds '1' and '2', so
			// found is 2 and it passes.
			int found = 0;
			for (int i = 0; i < chars.length(); i++) {
				String toFind = chars.charAt(i) + "";
				if (pass.contains(toFind)) {
					found++;
					// A requirement with both bounds at NONE_ALLOWED fails on the first character
					// found.
					if (minAllowed == NONE_ALLOWED && maxAllowed == NONE_ALLOWED) {
						throw new InvalidPasswordException("Password must not contain any of '" + chars + "'");
					}
					// Once found exceeds both bounds the outcome cannot change, so the scan stops
					// early.
					if (found > minAllowed && found > maxAllowed) {
						break;
					}
				}
			}

			if (found < minAllowed) {
				throw new InvalidPasswordException("Password must have at least " + minAllowed + " from '" + chars + "'");
			}
			if (found > maxAllowed) {
				throw new InvalidPasswordException("Password must have fewer than " + maxAllowed + " from '" + chars + "'");
			}
		}
    }
    
    public PasswordValidator() {
    	addRequirement(PasswordValidator.ILLEGAL, NONE_ALLOWED, NONE_ALLOWED);
	}
    public void setMinLength(int len) {
    	this.minLength = len;
    }
    
    public void setMaxLength(int len) {
    	this.maxLength = len;
    }
    
    public void addRequirement(String charset, int minAllowed, int maxAllowed) {
    	CharacterRequirement req = new CharacterRequirement(charset, minAllowed, maxAllowed);
    	requirements.add(req);
    }
    
	/**
	 * Empty hook for subclasses; it runs only after every length and character check has passed.
	 */
	protected void doValidate(String pass)
			throws InvalidPasswordException {
	}

	public final void validate(String pass)
			throws InvalidPasswordException {
		// A null password passes without any check.
		if (pass == null) {
			return;
		}

		// LENGTH_UNBOUNDED turns a bound off; by default the minimum is six characters and the
		// maximum is unbounded.
		if (minLength != LENGTH_UNBOUNDED && pass.length() < minLength) {
			throw new InvalidPasswordException("Password must be atleast "
					+ minLength + " characters long.");
		}
		
		// A length equal to maxLength is rejected, so maxLength 10 admits at most nine characters.
		if (maxLength != LENGTH_UNBOUNDED && pass.length() >= maxLength) {
			throw new InvalidPasswordException("Password must be less than "
					+ maxLength + " characters long.");
		}
		
		for (CharacterRequirement c : requirements) {
			c.validate(pass);
		}

		doValidate(pass);
    }
}
