/*
 * Base for command-line applications that resolves a user from the -u and -p arguments and then
 * runs the subclass's secureRun as that user inside Security.runAs. specifyArguments must run
 * before run, because it creates the argument handles that run reads. An error thrown by secureRun
 * is logged and rethrown into the DirtyRunnable, which stores it.
 */
package ca.pelvirex.security;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.security.user.User;

public abstract class SecureApplication extends Application {

	private Argument userArg;
	private Argument passArg;

	public SecureApplication(String description) {
		super(description);
	}

	@Override
	protected void specifyArguments(ArgumentSpecification spec) {
		userArg = spec.specArg("-u", "User to execute as.");
		// Defaults -u to the default-user name, so leaving it out sends run down the default-user
		// branch, which uses no password.
		userArg.setInstanceValue(Security.USER_NAME_DEFAULT);
		passArg = spec.specArg("-p", "Password to authenticate user.");
	}

	@Override
	protected final void run(final ArgumentContext ctx) throws Throwable {
		User user;
		String userName = userArg.getValueAsString(ctx);
		// The match ignores case, so any casing of the default name skips authentication and never
		// reads -p.
		if (Security.USER_NAME_DEFAULT.equalsIgnoreCase(userName)) {
			user = Security.getDefaultUser();
		} else {
			user = Security.authenticate(userArg.getValueAsString(ctx), passArg.getValueAsString(ctx));
		}
		Security.runAs(user, new DirtyRunnable() {

			@Override
			public void dirtyRun() throws Throwable {
				// Errors from secureRun are logged, then rethrown to run's caller.
				try {
					secureRun(ctx);
				} catch (Throwable e) {
					log.error("Error in secureRun(ctx)", e);
					throw e;
				}
			}
		});
	}

	protected abstract void secureRun(ArgumentContext ctx) throws Exception;

}
