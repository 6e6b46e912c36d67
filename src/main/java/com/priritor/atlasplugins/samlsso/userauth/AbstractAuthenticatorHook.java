/*
 * Connects SAML single sign-on to a Seraph DefaultAuthenticator that each subclass supplies
 * through getAuthenticator. authoriseUserAndEstablishSession first rejects setups reported as
 * Crowd-based. It then hands the session work to the subclass's
 * doAuthoriseUserAndEstablishSession. Only when that succeeds and remember-me was requested does
 * it add the remember-me cookie. logout invalidates any current session before asking the
 * authenticator to log out, and records a successful logout in the tracker and the audit log. The
 * remember-me cookie is set by reflection on the authenticator's RememberMeService.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.seraph.auth.AuthenticatorException;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.service.rememberme.RememberMeService;
import com.priritor.atlasplugins.samlsso.auditlog.AuditLogService;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerImpl;
import com.priritor.samlwrapper.api.ProgressLogger;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAuthenticatorHook implements AuthenticatorHook, AuthenticatorDetector
{
	private static final Logger logger = LoggerFactory.getLogger(AbstractAuthenticatorHook.class);
	private final AuditLogService auditLogService;

	/**
	 * Called at each use in logout and addRememberMeCookie rather than stored in a field, so
	 * implementations decide whether the authenticator is cached.
	 */
	protected abstract DefaultAuthenticator getAuthenticator();

	protected AbstractAuthenticatorHook(AuditLogService auditLogService)
	{
		this.auditLogService = auditLogService;
	}

	/**
	 * Default detector answers: authenticator-based, not Crowd, and never reporting a logged-in
	 * user. Subclasses may override these where their platform differs.
	 */
	@Override
	public boolean isAuthenticatorBased()
	{
		return true;
	}

	/**
	 * Returning false lets checkForCrowdAuthenticator pass unless a subclass overrides this.
	 */
	@Override
	public boolean isCrowdAuthenticator()
	{
		return false;
	}

	@Override
	public boolean isLoggedInUser(@Nonnull final HttpServletRequest httpServletRequest)
	{
		return false;
	}

	@Override
	public boolean logout(
			@Nonnull final HttpServletRequest req,
			@Nonnull final HttpServletResponse resp,
			@Nonnull final AuthenticationTracker tracker)
	{
		logger.debug("Calling Authenticator.logout()");

		// getSession(false) returns null instead of creating a session, so a request without one
		// does not get a new session only to destroy it.
		final HttpSession currentSession = req.getSession(false);
		if (currentSession != null)
		{
			currentSession.invalidate();
		}

		try
		{
			// Runs after the invalidation, so the authenticator sees the request with its old
			// session already gone.
			final boolean logoutSuccessful = getAuthenticator().logout(req, resp);
			// The status and the audit entry are written only on success; a false result is passed
			// back with the tracker untouched.
			if (logoutSuccessful)
			{
				tracker.setStatus(SAMLAuthenticationTracker.Status.LOGGED_OUT);
				auditLogService.logLogout(tracker.getUserId());
			}
			return logoutSuccessful;
		}
		catch (AuthenticatorException e)
		{
			// The checked Seraph exception is wrapped together with the tracker, so callers keep
			// this request's trace.
			throw new AuthenticatorHookException(e, tracker);
		}
	}

	@Override
	public boolean authoriseUserAndEstablishSession(
			@Nonnull final HttpServletRequest httpServletRequest,
			@Nonnull final HttpServletResponse httpServletResponse,
			@Nonnull final Principal principal,
			final boolean setRememberMe,
			final boolean sdCustomerLogin,
			@Nonnull final AuthenticationTracker tracker)
	{
		ProgressLogger.log("Authorizing user and establishing session", tracker);
		// Runs before any session work, so a Crowd-based setup fails with an exception instead of
		// half-establishing a session.
		checkForCrowdAuthenticator();
		final boolean authenticated =
				doAuthoriseUserAndEstablishSession(httpServletRequest, httpServletResponse, principal, sdCustomerLogin, tracker);
		// For example, authenticated true with setRememberMe false returns true without a cookie,
		// and authenticated false never adds one. The cookie's user id is principal.getName().
		if (authenticated && setRememberMe)
		{
			addRememberMeCookie(httpServletRequest, httpServletResponse, principal.getName(), tracker);
		}
		return authenticated;
	}

	public abstract boolean doAuthoriseUserAndEstablishSession(
			@Nonnull HttpServletRequest httpServletRequest,
			@Nonnull HttpServletResponse httpServletResponse,
			@Nullable Principal principal,
			boolean sdCustomerLogin,
			@Nonnull AuthenticationTracker tracker);

	/**
	 * Obtains the RememberMeService of the authenticator and adds the remember-me cookie, both via reflection.
	 * Failures are recorded in the tracker at ERROR level.
	 */
	@Override
	public void addRememberMeCookie(
			@Nonnull HttpServletRequest request,
			@Nonnull HttpServletResponse response,
			@Nonnull String userid,
			@Nonnull AuthenticationTracker tracker)
	{
		logger.debug("Setting rememberMeCookie for {}", userid);
		RememberMeService rememberMeService = null;
		Class<?> authenticatorClass = DefaultAuthenticator.class;
		String methodName = "getRememberMeService";
		try
		{
			// getDeclaredMethod looks only at methods declared on DefaultAuthenticator itself, and
			// setAccessible lets the call work when that method is not public. Invoking it on a
			// subclass instance still dispatches to any override.
			Method methodToInvoke = authenticatorClass.getDeclaredMethod(methodName);
			methodToInvoke.setAccessible(true);
			Object returnValue = methodToInvoke.invoke(getAuthenticator());
			// instanceof is false for null, so a null result also lands in the error branch,
			// logged with a null class name.
			if (returnValue instanceof RememberMeService)
			{
				rememberMeService = (RememberMeService) returnValue;
			}
			else
			{
				tracker.add(
						logger,
						SAMLAuthenticationTracker.Level.ERROR,
						"Authenticator method {} did not return a RememberMeService, but a {}",
						methodName,
						returnValue == null ? null : returnValue.getClass().getCanonicalName());
			}
		}
		catch (NoSuchMethodException | SecurityException | IllegalAccessException e)
		{
			// Failures are recorded without rethrowing, which leaves rememberMeService null and
			// leads to the error entry below.
			tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Calling {} via reflection failed", methodName, e);
		}
		catch (InvocationTargetException e)
		{
			// InvocationTargetException only wraps what the invoked method threw, so its cause is
			// recorded instead of the wrapper.
			tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Calling {} via reflection failed", methodName, methodName, e.getCause());
		}

		String addCookieMethodName = "addRememberMeCookie";
		// getMethod matches on the exact parameter types, so these must equal the service method's
		// signature: request, response, user id.
		Class<?>[] parameterTypes = new Class[]{HttpServletRequest.class, HttpServletResponse.class, String.class};
		Object[] parameters = new Object[]{request, response, userid};

		if (rememberMeService != null)
		{
			try
			{
				Class<?> rememberMeServiceClass = rememberMeService.getClass();
				logger.debug("Scanning methods for {}", rememberMeServiceClass.getCanonicalName());
				// getMethod searches the public methods of the runtime class, inherited ones
				// included.
				Method methodToInvoke = rememberMeServiceClass.getMethod(addCookieMethodName, parameterTypes);
				methodToInvoke.setAccessible(true);
				methodToInvoke.invoke(rememberMeService, parameters);
				logger.debug("Calling {} succeeded.", addCookieMethodName);
			}
			catch (NoSuchMethodException | SecurityException | IllegalAccessException e)
			{
				tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Calling {} via reflection failed", methodName, addCookieMethodName, e);
			}
			catch (InvocationTargetException e)
			{
				tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Calling {} via reflection failed", methodName, addCookieMethodName, e.getCause());
			}
		}
		else
		{
			// Reached when the first reflective step failed; the caller's login still returns its
			// result, just without a cookie.
			tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "rememberMeService is null, seems like something bad has happened");
		}
	}

	private void checkForCrowdAuthenticator()
	{
		if (isCrowdAuthenticator())
		{
			// The exception carries a fresh tracker named INITIAL, because the request's tracker
			// is not passed into this method.
			throw new AuthenticatorHookException("The configured Authenticator is a " + getAuthenticatorClass()
					+ " wich does not work together with SAML SingleSignOn. Edit seraph.xml to the defaults, restart the application and try again",
					new AuthenticationTrackerImpl("INITIAL"));
		}
	}
}
