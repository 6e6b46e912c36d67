/*
 * Opens a host session for an SSO user through the Seraph DefaultAuthenticator the host is
 * configured with. The constructor captures that authenticator once. Each login first checks that
 * the user is known and active in Crowd, then invokes the authenticator's protected session method
 * by reflection. Deny-password modes are detected by comparing subclass-supplied class names with
 * the installed authenticator's class. A request counts as logged in when SAL's UserManager names
 * a remote user. Failures in the checks or in the reflective call surface as
 * AuthenticatorHookException bound to the login's tracker.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.priritor.atlasplugins.samlsso.auditlog.AuditLogService;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link AuthenticatorHook} of a host whose Seraph authenticator is a {@link DefaultAuthenticator} and whose
 * users are Crowd's (Confluence, Bamboo): checks the user in Crowd and opens the session through the authenticator.
 */
public abstract class SeraphAuthenticatorHook extends AbstractAuthenticatorHook {

	private static final Logger logger = LoggerFactory.getLogger(SeraphAuthenticatorHook.class);
	private final DefaultAuthenticator authenticator;
	private final CrowdService crowdService;
	private final UserManager userManager;

	protected SeraphAuthenticatorHook(@Nonnull CrowdService crowdService, @Nonnull UserManager userManager,
			@Nonnull AuditLogService auditLogService) {
		super(auditLogService);
		this.crowdService = crowdService;
		this.userManager = userManager;
		// The authenticator is read from Seraph's configuration only here, at construction; a
		// different authenticator configured later is not seen by this instance.
		Authenticator original = SecurityConfigFactory.getInstance().getAuthenticator();
		if (!(original instanceof DefaultAuthenticator)) {
			// Any other authenticator type makes construction fail; no login tracker exists yet,
			// so a placeholder tracker with ID INITIAL is attached.
			throw new AuthenticatorHookException("This authenticator of type " + original.getClass().getCanonicalName()
					+ " is not a DefaultAuthenticator.", new AuthenticationTrackerImpl("INITIAL"));
		}
		this.authenticator = (DefaultAuthenticator) original;
	}

	/** The class name of the product's deny-password authenticator of the plug-in. */
	@Nonnull
	protected abstract String getDenyPasswordAuthenticatorClass();

	/** The class name of the product's deny-password-except-sysadmins authenticator of the plug-in. */
	@Nonnull
	protected abstract String getNoSysadminDenyPasswordAuthenticatorClass();

	@Override
	protected DefaultAuthenticator getAuthenticator() {
		return authenticator;
	}

	@Override
	@Nonnull
	public String getAuthenticatorClass() {
		return authenticator.getClass().getCanonicalName();
	}

	@Override
	public boolean isDenyPasswordAuthenticator() {
		// The class names must match exactly: a subclass of the deny-password authenticator has
		// another canonical name and does not count.
		return getDenyPasswordAuthenticatorClass().equals(getAuthenticatorClass());
	}

	@Override
	public boolean isNoSysadminDenyPasswordAuthenticator() {
		return getNoSysadminDenyPasswordAuthenticatorClass().equals(getAuthenticatorClass());
	}

	@Override
	public boolean isLoggedInUser(@Nonnull HttpServletRequest request) {
		return userManager.getRemoteUser(request) != null;
	}

	@Override
	public boolean doAuthoriseUserAndEstablishSession(@Nonnull HttpServletRequest request,
			@Nonnull HttpServletResponse response, @Nullable Principal principal, boolean sdCustomerLogin,
			@Nonnull AuthenticationTracker tracker) {
		// A null principal gives false, meaning no session, rather than an exception.
		if (principal == null) {
			logger.error("Principal must not be null!");
			return false;
		}
		// Crowd is checked before any session is opened: an unknown or inactive user throws, so
		// Seraph never opens a session for that user.
		User user = crowdService.getUserWithAttributes(principal.getName());
		if (user == null) {
			throw new AuthenticatorHookException("Could not load user for principal " + principal.getName(), tracker);
		}
		if (!user.isActive()) {
			throw new AuthenticatorHookException("User is not active", tracker);
		}
		// DefaultAuthenticator#authoriseUserAndEstablishSession is protected
		try {
			// The method is looked up on DefaultAuthenticator itself; Method.invoke still
			// dispatches virtually, so an override in the configured subclass runs.
			Method method = DefaultAuthenticator.class.getDeclaredMethod("authoriseUserAndEstablishSession",
					HttpServletRequest.class, HttpServletResponse.class, Principal.class);
			method.setAccessible(true);
			Object result = method.invoke(authenticator, request, response, principal);
			// A null result also fails this instanceof check and throws.
			if (!(result instanceof Boolean)) {
				throw new AuthenticatorHookException("Authenticator method did not return a boolean", tracker);
			}
			return (Boolean) result;
		} catch (NoSuchMethodException | IllegalAccessException | SecurityException e) {
			throw new AuthenticatorHookException(e, tracker);
		} catch (InvocationTargetException e) {
			// The authenticator's own exception is unwrapped, so the hook exception carries the
			// real cause rather than the reflection wrapper.
			throw new AuthenticatorHookException(e.getCause(), tracker);
		}
	}
}
