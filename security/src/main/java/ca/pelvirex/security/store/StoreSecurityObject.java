/*
 * Base for store-created security objects; lets this package's store mark an object persisted by
 * clearing its transient flag.
 */
package ca.pelvirex.security.store;

import ca.pelvirex.security.SecurityObjectImpl;

abstract class StoreSecurityObject extends SecurityObjectImpl {
    protected StoreSecurityObject() {
        super();
    }

    protected StoreSecurityObject(String name) {
        super(name);
    }

    void setIsTransient(boolean isTransient) {
        this.isTransient = isTransient;
    }
}
