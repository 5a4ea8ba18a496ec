// Stand-in for the JDK API java.security.acl, removed in Java 14: only the members this project calls.
package java.security.acl;

public class LastOwnerException extends Exception {
	private static final long serialVersionUID = 1L;
}
