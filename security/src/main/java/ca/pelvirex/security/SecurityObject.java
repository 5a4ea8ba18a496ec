/*
 * Common contract for persisted security entities: a name with rename tracking, a description, an
 * owning store, persistence through store and remove, timestamps, and transient and system flags.
 */
package ca.pelvirex.security;

import ca.pelvirex.security.store.SecurityStore;

import java.util.Date;

public interface SecurityObject {

	public abstract String getName();

	public abstract SecurityStore getStore();

	public abstract void store();

	public abstract void setStore(SecurityStore store);

	public abstract boolean remove();

	public abstract String getDescription();

	public abstract boolean isTransient();

	public abstract String getOldName();

	public abstract void setName(String name);

	public abstract Date getCreateDate();

	public abstract Date getModifiedDate();

	public abstract boolean isSystem();

}
