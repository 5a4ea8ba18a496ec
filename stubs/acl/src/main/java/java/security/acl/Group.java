// Stand-in for the JDK API java.security.acl, removed in Java 14: only the members this project calls.
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {
	boolean addMember(Principal user);

	boolean removeMember(Principal user);

	boolean isMember(Principal member);

	Enumeration<? extends Principal> members();
}
