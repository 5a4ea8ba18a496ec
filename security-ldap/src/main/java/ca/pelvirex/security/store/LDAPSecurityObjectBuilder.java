/*
 * Turns any security object into an LDAPSecurityObject, either by casting one that already is or
 * by wrapping it in a proxy that gains the interface, then assigns a DN if one was given.
 */
package ca.pelvirex.security.store;

import ca.pelvirex.java.proxy.ProxyBuilder;
import ca.pelvirex.security.SecurityObject;

import org.apache.directory.shared.ldap.model.name.Dn;

public class LDAPSecurityObjectBuilder {

    private final SecurityObject object;
    /**
     * Stays null with the one-argument constructor, so build leaves any DN the object already has
     * unchanged.
     */
    private Dn dn;

    public LDAPSecurityObjectBuilder(SecurityObject instance,Dn dn) {

        this.object = instance;
        this.dn = dn;

    }

    public LDAPSecurityObjectBuilder(SecurityObject instance) {

        this.object = instance;

    }


    public LDAPSecurityObject build() {
        ProxyBuilder builder = null;
        LDAPSecurityObject result = null;

        if (object instanceof LDAPSecurityObject) {
            // The object was already an LDAPSecurityObject
           result = (LDAPSecurityObject)object;
        }  else {
            // The object is not an LDAPSecurityObject yet
            // but we can create one.
            builder = new ProxyBuilder(object);
            // The interceptor supplies the LDAPSecurityObject methods and holds the DN and overlay
            // state for this proxy.
            builder.addInterceptor(new LDAPSecurityObjectInterceptor());
        }

        if (builder != null) {
            result = (LDAPSecurityObject)builder.build();
        }

        if (dn != null) {
            result.setDN(dn);
        }
        return result;

    }
}
