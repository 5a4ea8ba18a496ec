// Stand-in for the JDK API java.security.acl, removed in Java 14: only the members this project calls.
package java.security.acl;

public interface Permission {
}
