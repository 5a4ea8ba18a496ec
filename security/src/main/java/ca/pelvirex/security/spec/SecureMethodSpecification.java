/*
 * Method specification that attaches an access rule to each introspected method and enforces it
 * before the superclass invokes the method. Introspection reads the permission annotations and
 * resolves the required permission through a class-wide cache. Invoke then demands a current user
 * who holds that permission, or, for any-user methods, a current user other than the default one.
 * Until introspectMethodSpec runs, both rule fields are null and invoke checks nothing.
 */
package ca.pelvirex.security.spec;

import ca.pelvirex.java.mapping.MapTo;
import ca.pelvirex.java.spec.MethodSpecification;
import ca.pelvirex.java.spec.SpecificationException;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.user.User;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

@MapTo.XMLMapTo("method")
public class SecureMethodSpecification extends MethodSpecification 
{

	public static final Logger log 
	= Logger.getLogger(SecureMethodSpecification.class);
	
	/**
	 * Shared by all instances and keyed by full name, so each full name is created and stored once
	 * for the life of the class.
	 */
	private static Map<String,Permission> discoveredPermByName = 
		new HashMap<String,Permission>();

	private Permission requiredPermission;
	private Boolean notAnonymous;
		
	protected SecureMethodSpecification()
	{		
	}
	
	public SecureMethodSpecification(Method inMethod)
	throws SpecificationException
	{
		super(inMethod);
	}
	
	public Permission getPermission()
	{
		return requiredPermission;
	}
	
	public static Permission resolvePermission(String permFullName)
	throws SpecificationException
	{
		Permission perm = discoveredPermByName.get(permFullName);
		if (perm == null)
		{
			// The split is at the last dot: "com.x.Foo.edit" gives class com.x.Foo and name edit;
			// a name with no dot is rejected.
			int pos = permFullName.lastIndexOf(".");
			if (pos == -1)
			{
				throw new SpecificationException("Invalid permission: "+permFullName+"." +
						"  Expected [org.some.ClassName].[name] format.");
			}
			
			String permClassName = permFullName.substring(0, pos);
			Class<?> permClass;
			try 
			{
				permClass = Class.forName(permClassName);
			} 
			catch (ClassNotFoundException e) 
			{
				throw new SpecificationException("Invalid permission: "+permFullName+"." +
						"  Expected [org.some.ClassName].[name] format.  Class not found: "+
						permClassName);
			}
			
			String value = permFullName.substring(pos+1);
			perm = Security.createPermission(permClass, value);
			
			// The store happens before caching, so if store throws, nothing is cached and the next
			// lookup tries again.
			perm.store();
			
			discoveredPermByName.put(permFullName,perm);
			
			log.debug("Discovered permission: "+permFullName);
		}
		
		return perm;
	}
		  
	@Override
	protected void introspectMethodSpec() 
	throws SpecificationException 
	{
		// The checks run in order, so RequiresPermission wins over AnonymousAccess, which wins
		// over AnyUserAccess.
		if (method.isAnnotationPresent(Permission.RequiresPermission.class))
		{
			String full = method.getAnnotation(Permission.RequiresPermission.class).value();
			if (!full.contains(".")) 
			{
				full = method.getDeclaringClass().getName()+"."+full;
			}
			
			requiredPermission = resolvePermission(full);
		}
		else if (method.isAnnotationPresent(Permission.AnonymousAccess.class))
		{
			// anonymous access requires no permission
		}
		else if (method.isAnnotationPresent(Permission.AnyUserAccess.class))
		{
			notAnonymous = true;
		}
		else
		{
			// With no annotation, the method needs its declaring class's invoke permission, the
			// same one a bare @RequiresPermission would give.
			String full = method.getDeclaringClass().getName()+".invoke";
			requiredPermission = resolvePermission(full);
		}

		super.introspectMethodSpec();
	}
	
	

	@Override
	public Object invoke(Object on, ArgumentContext ctx)
	throws IllegalArgumentException, IllegalAccessException, Throwable 
	{
		// A permission rule needs a current user; a null user is logged and refused before any
		// permission check.
		if (requiredPermission != null)
		{
			log.info("Invoking: "+getSignature());
			User user = Security.getCurrentUser();
			if (user == null)
			{
				Security.log("Method invocation denied, as no current user.\n"+
						"Class: "+method.getDeclaringClass().getName()+"\n"+
						"Method: "+getSignature()+"\n"+
						"Permission: "+requiredPermission);
				throw new SecurityException(getSignature()+" requires "+requiredPermission);
			}
			// Only a SecurityException is caught here, so the denial is logged with the user's
			// name and rethrown unchanged.
			try 
			{
				user.assertPermission(requiredPermission);
			}
			catch (SecurityException e)
			{
				// Log with user info before rethrowing.
				Security.log(
						"Method invocation denied to user.\n"+
						"Class: "+method.getDeclaringClass().getName()+"\n"+
						"Method: "+getSignature()+"\n"+
						"Permission: "+requiredPermission+"\n"+
						"User: "+user.getName());
				throw e;
			}
		}
		// Any-user methods refuse only the default user; any other current user passes without a
		// permission check.
		if (notAnonymous != null && notAnonymous)
		{
			if (Security.isDefaultUser())
			{
				Security.log(
						"Method invocation denied to anonymous user.\n"+
						"Class: "+method.getDeclaringClass().getName()+"\n"+
						"Method: "+getSignature()+"\n"+
						"Permission: "+requiredPermission);
				throw new SecurityException(getSignature()+" requires "+requiredPermission);
			}		
		}

		return super.invoke(on, ctx);
	}

	public void assertPermission()
	{
		// Methods with no required permission, such as anonymous or any-user ones, pass; otherwise
		// the permission's own assertPermission decides.
		Permission perm = getPermission();
		if (perm == null)
		{
			return;
		}
		perm.assertPermission();
	}
	

}
