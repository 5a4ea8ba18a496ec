/*
 * Base SecurityObject that keeps its name, description, timestamps and flags in fields and hands
 * persistence to a store. It falls back to the global Security store when none has been assigned.
 * A rename keeps the first previous name until store() succeeds, so the store's update can see
 * both names.
 */
package ca.pelvirex.security;

import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.security.store.SecurityStore;
import ca.pelvirex.security.store.cache.CachedSecurityStore;

import java.util.Date;

import org.apache.log4j.Logger;

public class SecurityObjectImpl implements SecurityObject {
	private static final Logger log = Logger
			.getLogger(SecurityObjectImpl.class);
	private transient SecurityStore store;
	@XMLNodeType("attribute")
	protected String name;
	private transient String oldName;
	private String description;
	protected transient boolean isTransient = true;
	private Long modifiedTime = null;
	private Long createTime = null;
	@XMLNodeType("attribute")
	private boolean isSystem = false;

	/**
	 * Used for objects rebuilt by a storage engine, which start non-transient; the name
	 * constructor below starts transient until store() runs.
	 */
	protected SecurityObjectImpl() {
		// this object is used to stub objects that are created from the storage
		// engine
		this.isTransient = false;
	}

	protected SecurityObjectImpl(String name) {
		this.name = name;
		this.isTransient = true;
	}

	@Override
	public SecurityStore getStore() {
		return this.store != null ? this.store : Security.getStore();
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName(String name) {
		// Only the name before the first unsaved rename is kept, and renaming back makes
		// getOldName return null. The name argument must not be null.
		if (!name.equals(this.name)) {
			if (this.oldName == null)
				this.oldName = this.name;
			this.name = name;
		}
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	public void setDescription(String desc) {
		this.description = desc;
	}

	@Override
	public String getOldName() {
		if (this.name.equals(this.oldName))
			return null;
		return this.oldName;
	}

	@Override
	public void store() {
		// The flags are reset only after update returns. If update throws, the object stays
		// transient and keeps its oldName.
		getStore().update(this);
		this.isTransient = false;
		this.oldName = null;
	}

	@Override
	public void setStore(SecurityStore store) {
		if (!(store instanceof CachedSecurityStore))
			log.debug("break");
		this.store = store;
	}

	@Override
	public boolean remove() {
		return getStore().remove(this);
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public boolean isTransient() {
		return this.isTransient;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	@Override
	public Date getCreateDate() {
		return this.createTime == null ? null : new Date(this.createTime);
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	@Override
	public Date getModifiedDate() {
		return this.modifiedTime == null ? null : new Date(this.modifiedTime);
	}

	/**
	 * Package-private, which is why Security casts to this class to set the flag.
	 */
	void setIsSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}

	@Override
	public boolean isSystem() {
		return this.isSystem;
	}

}
