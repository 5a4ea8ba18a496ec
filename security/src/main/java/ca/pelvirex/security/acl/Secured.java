/*
 * Contract for objects that expose an ACL through a single getter.
 */
package ca.pelvirex.security.acl;

public interface Secured 
{
	ACL getACL();
}
