/*
 * Represents a permission as a name with an optional declaring class and params string.
 * getFullName joins these, and that string is what toString returns and the containers use as
 * their key. A permission built from a dotted string loads the part before the last dot as its
 * declaring class. hasPermission, assertPermission and getRoles answer by asking Security about
 * the current user or the store's roles.
 */
package ca.pelvirex.security.store;

import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.mapping.MapTo;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.security.PermissionDeniedException;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.permission.Role;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Domain implementation of Permission.
 */
@MapTo.XMLMapTo("permission")
public class PermissionImpl extends StoreSecurityObject implements Permission {

    private static final Logger log = Logger.getLogger(PermissionImpl.class);
    @XMLNodeType("attribute")
    private String params;
    @XMLNodeType("attribute")
    private Class<?> declarator;

    protected PermissionImpl() {
    }

    PermissionImpl(Class<?> prefix, String suffix) {
        super(suffix);
        this.declarator = prefix;
    }

    PermissionImpl(Class<?> prefix, String suffix, String[] params) {
        // The params are folded into the name in parentheses, and the params field stays null.
        super(suffix + " (" + TextUtil.arrayToString(params, " ") + ")");
        this.declarator = prefix;
    }

    public PermissionImpl(String name) {
        // "com.x.Foo.read" becomes declarator com.x.Foo and name "read" when that class loads;
        // otherwise the declarator is null and the whole string becomes the name, so the full name
        // is unchanged.
        this(getDeclaratorFrom(name), getSuffixFrom(name));
    }

    public String getFullName() {
        // With declarator com.x.Foo, name "read" and params "42", the result is "com.x.Foo.read
        // 42".
        String n = getName();
        if (params != null) {
            n += " " + params;
        }
        if (declarator != null) {
            n = declarator.getName() + "." + n;
        }
        return n;
    }

    private static String getSuffixFrom(String name) {
        Class<?> c = getDeclaratorFrom(name);
        if (c == null) {
            return name;
        }

        int pos = name.lastIndexOf(".");
        if (pos == -1) {
            return name;
        }
        return name.substring(pos + 1);
    }

    private static Class<?> getDeclaratorFrom(String name) {
        int pos = name.lastIndexOf(".");
        if (pos == -1) {
            return null;
        }
        String cn = name.substring(0, pos);
        try {
            // Uses this class's class loader, so a class it cannot see is logged as missing and
            // yields a null declarator.
            return PermissionImpl.class.getClassLoader().loadClass(cn);
        } catch (ClassNotFoundException e) {
            log.warn("Permission declarator class not found: " + cn);
            return null;
        }
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String toString() {
        return getFullName();
    }

    public Class<?> getDeclarator() {
        return declarator;
    }

    public void assertPermission() throws PermissionDeniedException {
        Security.assertPermission(this);
    }

    @Override
    public boolean hasPermission() {
        return Security.getCurrentUser().hasPermission(this);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Permission)) {
            return false;
        }
        Permission thatPerm = (Permission) obj;

        // Params are compared only when this permission has some, so a permission without params
        // equals one with params when declarator and name match.
        if (params != null) {
            if (!params.equals(thatPerm.getParams())) {
                return false;
            }
        }
        if (thatPerm.getDeclarator() == null ? this.declarator != null
                : !thatPerm.getDeclarator().equals(this.declarator)) {
            return false;
        }
        if (!thatPerm.getName().equals(this.name)) {
            return false;
        }

        return true;
    }

    @Override
    public Collection<Role> getRoles() {
        List<Role> roles = new ArrayList<Role>();
        // Scans every role in the store and keeps those whose hasPermission accepts this
        // permission.
        for (Role r : Security.getStore().getRoles()) {
            if (r.hasPermission(this)) {
                roles.add(r);
            }
        }
        return roles;
    }
}
