/*
 * Implements the LDAPSecurityObject methods for a proxy, keeping its DN and overlay object here;
 * each build makes a new interceptor.
 */
package ca.pelvirex.security.store;

import ca.pelvirex.java.proxy.CustomInterceptor;
import ca.pelvirex.java.proxy.Proxy;
import ca.pelvirex.security.SecurityObject;

import net.sf.cglib.proxy.MethodProxy;

import org.apache.directory.shared.ldap.model.name.Dn;
import org.apache.log4j.Logger;

public class LDAPSecurityObjectInterceptor extends CustomInterceptor {
    private static final Logger log = Logger.getLogger(LDAPSecurityObjectInterceptor.class);
    /**
     * Being transient, Java serialization drops the DN but keeps the overlay object.
     */
    private transient Dn dn;
    private SecurityObject overlayObj;

    public LDAPSecurityObjectInterceptor() {
        super();
    }

    @Override
    protected void define() {
        implement(LDAPSecurityObject.class);
    }


    public Dn getDN(Proxy proxy,MethodProxy mproxy) {
        return dn;
    }

    /**
     * A null DN marks the proxied object transient and any other DN marks it stored, so the proxy
     * must also be a StoreSecurityObject.
     */
    public void setDN(Dn dn,Proxy proxy,MethodProxy mProxy) {
        this.dn = dn;
        ((StoreSecurityObject)proxy).setIsTransient(dn == null);
    }

    public SecurityObject getOverlayObject(Proxy proxy,MethodProxy mProxy) {
        return this.overlayObj ;
    }
    public void setOverlayObject(SecurityObject overlayObject,Proxy proxy,MethodProxy mProxy)  {
        this.overlayObj = overlayObject;
    }
}
