/*
 * Extends a security object with its directory distinguished name and an optional overlay object
 * it carries.
 */
package ca.pelvirex.security.store;

import ca.pelvirex.security.SecurityObject;

import org.apache.directory.shared.ldap.model.name.Dn;

public interface LDAPSecurityObject extends SecurityObject  {

    Dn getDN();

    void setDN(Dn dn);

    SecurityObject getOverlayObject();

    void setOverlayObject(SecurityObject obj);
}
