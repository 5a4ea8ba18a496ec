/*
 * Abstract base for modules attached to a user: it holds the owning UserImpl and derives the
 * module's XML node name, display name and ordering position from its class. Proxied modules are
 * resolved to their underlying class, so those values follow the wrapped type rather than the
 * proxy. The base defaults report the module as complete, with no configuration URI and not
 * allowed during configuration.
 */
package ca.pelvirex.security.store;

import ca.pelvirex.java.annotations.Display;
import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.JoinedFrom;
import ca.pelvirex.java.annotations.Position;
import ca.pelvirex.java.annotations.xml.XMLIgnore;
import ca.pelvirex.java.annotations.xml.XMLNodeNameMethod;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.proxy.Proxy;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.security.SecurityObjectImpl;
import ca.pelvirex.security.user.User;
import ca.pelvirex.security.user.UserModule;
import ca.pelvirex.xml.XMLUtil;

import org.apache.log4j.Logger;

@XMLNodeNameMethod
public abstract class UserModuleImpl extends SecurityObjectImpl implements
UserModule {

	protected static Logger log = Logger.getLogger(UserModuleImpl.class);

	/**
	 * Back-reference to the owning user, left out of XML output and assigned only through
	 * setOwner.
	 */
	@JoinedFrom("modules")
	@XMLIgnore
	protected UserImpl user;

	/**
	 * These two fields are skipped by the JSQL mapping; their getters compute the values instead
	 * of reading them.
	 */
	@GetMethod("getDisplayName")
	@JSQLFieldMapping.JSQLIgnore
	private String displayName;

	@XMLNodeType("attribute")
	@GetMethod("getPosition")
	@JSQLFieldMapping.JSQLIgnore
	private int position;

	/**
	 * The name defaults to the runtime class name, which for a proxy is the proxy's own class.
	 */
	protected UserModuleImpl() {
		super();
		super.setName(this.getClass().getName());
	}

	/**
	 * Uses the resolved class for proxies, so the node name follows the underlying type.
	 */
	public String getXMLNodeName() {
		Class<?> clazz = this.getClass();
		if (this instanceof Proxy) {
			clazz = ((Proxy) this).getResolvedClass();
		}
		return XMLUtil.makeXMLClassName(clazz);
	}

	public User getUser() {
		return getOwner();
	}
	
	@Override
	public User getOwner() {
		return user;
	}
	
	public boolean isComplete(){
		return true;
	}
	
	public String getDisplayName(){
		return getClassDisplayName(this);
	}
	
	public int getPosition(){
		// Modules without a Position annotation on their resolved class sort at 50.
		int pos = 50;
		Class<?> curr = this instanceof Proxy ? ((Proxy) this).getResolvedClass() : this.getClass();
		if (curr.isAnnotationPresent(Position.class)){
			pos = curr.getAnnotation(Position.class).value();
		}
		return pos;
	}

	/**
	 * A Display annotation wins outright. Otherwise the suffixes Impl, UserModule and Module are
	 * stripped in that order, each at most once: MailModuleImpl becomes MailModule, then Mail. The
	 * result then goes through TextUtil.separateUpcases with a space separator.
	 */
	public static String getClassDisplayName(final Object obj){
		Class<?> curr = obj.getClass();
		if (obj instanceof Proxy){
			curr = ((Proxy)obj).getResolvedClass();
		}
		if (curr.isAnnotationPresent(Display.class)){
			return curr.getAnnotation(Display.class).value();
		}
		String name = curr.getSimpleName();
		if (name.endsWith("Impl")){
			name =  name.substring(0, name.length() - "Impl".length());
		}
		if (name.endsWith("UserModule")){
			name =  name.substring(0, name.length() - "UserModule".length());
		} 
		if (name.endsWith("Module")) {
			name =  name.substring(0, name.length() - "Module".length());
		}
		name = TextUtil.separateUpcases(name, " ");
		return name;
	}
	
	public String getConfigURI(){
		return null;
	}
	
	public boolean allowDuringConfiguration(final String uri){
		return false;
	}
	
	/**
	 * Package-private; UserImpl.addModule calls it before caching the module.
	 */
	void setOwner(final UserImpl user){
		this.user = user;
	}
}
