/*
 * Marker type joining the standard AclEntry with SecurityObject; it adds no members.
 */
package ca.pelvirex.security.acl;

import ca.pelvirex.security.SecurityObject;

import java.security.acl.AclEntry;

public interface ACLEntry extends AclEntry, SecurityObject {

}
