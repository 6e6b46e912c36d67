/*
 * Logs a user in to Jira, after SSO has named them, on top of the Seraph authenticator that Jira
 * is configured with. The constructor captures that authenticator and refuses to build unless it
 * is a DefaultAuthenticator. doAuthoriseUserAndEstablishSession resolves the principal to an
 * active Jira user. It then either puts a Service Desk customer straight into the session or calls
 * the authenticator's protected session method by reflection. On success it records the login with
 * LoginService and publishes an event. The authenticator-type checks compare class names as
 * strings.
 */
package com.priritor.atlasplugins.samlsso.jira.userauth;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.user.LoginEvent;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.priritor.atlasplugins.samlsso.auditlog.AuditLogService;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerImpl;
import com.priritor.atlasplugins.samlsso.userauth.AbstractAuthenticatorHook;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHookException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent("authenticatorHook")
public class JiraAuthenticatorHook extends AbstractAuthenticatorHook {
	private final Logger logger = LoggerFactory.getLogger(JiraAuthenticatorHook.class);
	/**
	 * Seraph authenticator captured once at construction; it is non-null whenever construction
	 * completes, because any other type aborts the constructor.
	 */
	private final DefaultAuthenticator authenticator;

	private final EventPublisher eventPublisher;
	private final UserManager userManager;
	private final LoginService loginService;

	@Inject
	public JiraAuthenticatorHook(@Nonnull @JiraImport EventPublisher eventPublisher,
			@Nonnull @JiraImport("jiraUserManager") UserManager userManager,
			@Nonnull @JiraImport LoginService loginService,
			AuditLogService auditLogService) {
		super(auditLogService);
		this.eventPublisher = eventPublisher;
		this.userManager = userManager;

		// Reads the authenticator from Seraph's global security configuration once, so this
		// instance does not see a later change to that configuration.
		Authenticator originalAuthenticator = SecurityConfigFactory.getInstance().getAuthenticator();

		if (originalAuthenticator instanceof DefaultAuthenticator) {
			this.authenticator = (DefaultAuthenticator) originalAuthenticator;
			this.loginService = loginService;
		} else {
			this.authenticator = null;
			// Throwing here aborts construction, so the hook cannot exist around any other
			// authenticator type.
			throw new AuthenticatorHookException("This authenticator of type " + originalAuthenticator.getClass().getCanonicalName() + "is not a DefaultAuthenticator.",
					new AuthenticationTrackerImpl("INITIAL"));
		}
	}

	@Override
	public @Nonnull String getAuthenticatorClass() {
		// Runtime class of the configured authenticator, which may be a subclass of
		// DefaultAuthenticator.
		return authenticator.getClass().getCanonicalName();
	}

	@Override
	public boolean isCrowdAuthenticator() {
		// Compared by name, so the check needs no such class on this plugin's class path; only an
		// exact match counts, and subclasses do not.
		return Objects.equals(authenticator.getClass().getCanonicalName(), "com.atlassian.jira.security.login.SSOSeraphAuthenticator");
	}

	@Override
	public boolean isDenyPasswordAuthenticator() {
		return Objects.equals(authenticator.getClass().getCanonicalName(), "de.priritor.samlsso.authenticator.JiraDenyPasswordAuthenticator");
	}

	@Override
	public boolean isNoSysadminDenyPasswordAuthenticator() {
		return Objects.equals(authenticator.getClass().getCanonicalName(), "de.priritor.samlsso.authenticator.JiraDenyPasswordForSysadminsAuthenticator");
	}

	@Override
	public boolean doAuthoriseUserAndEstablishSession(@Nonnull HttpServletRequest httpServletRequest, @Nonnull HttpServletResponse httpServletResponse, @Nullable Principal principal, boolean sdCustomerLogin, @Nonnull AuthenticationTracker tracker) {
		// A null principal is reported through the false return, whereas an unknown or inactive
		// user is reported by throwing with the caller's tracker.
		if (principal == null) {
			logger.error("Principal must not be null!");
			return false;
		}

		ApplicationUser applicationUser = userManager.getUserByName(principal.getName());
		if (applicationUser == null) {
			throw new AuthenticatorHookException("Could not load application user for principal " + principal.getName(), tracker);
		}

		if (!applicationUser.isActive()) {
			throw new AuthenticatorHookException("User is not active", tracker);
		}

		boolean authenticated;

		// Customer logins skip the authenticator call entirely; see loginSdCustomer.
		if (sdCustomerLogin) {
			authenticated = loginSdCustomer(httpServletRequest, principal);
		} else {
			authenticated = loginUser(httpServletRequest, httpServletResponse, principal, tracker);
		}

		// Bookkeeping and the LoginEvent happen only on success, so a false result leaves the
		// failed-login count untouched.
		if (authenticated) {
			LoginEvent loginEvent = new LoginEvent(applicationUser);

			// update the login bookkeeping for the user
			loginService.updateLastLoginTime(applicationUser);
			loginService.resetFailedLoginCount(applicationUser);

			// publish the login event for auditing
			eventPublisher.publish(loginEvent);
		}

		return authenticated;
	}

	@Override
	protected DefaultAuthenticator getAuthenticator() {
		return authenticator;
	}

	@Override
	public boolean isLoggedInUser(@Nonnull HttpServletRequest httpServletRequest) {
		// Ignores the passed request and answers from Jira's authentication context instead.
		return ComponentAccessor.getJiraAuthenticationContext().isLoggedInUser();
	}

	// calls the protected DefaultAuthenticator#authoriseUserAndEstablishSession via reflection
	private boolean loginUser(@Nonnull HttpServletRequest httpServletRequest,
			@Nonnull HttpServletResponse httpServletResponse, @Nonnull Principal principal,
			@Nonnull AuthenticationTracker tracker) {
		logger.debug("Invoking authoriseUserAndEstablishSession for {}", principal.getName());

		try {
			Class<?> authenticatorClass = DefaultAuthenticator.class;
			String methodName = "authoriseUserAndEstablishSession";
			Class<?>[] parameterTypes = {HttpServletRequest.class, HttpServletResponse.class, Principal.class};
			Object[] parameters = {httpServletRequest, httpServletResponse, principal};

			// Looked up on DefaultAuthenticator itself because getDeclaredMethod does not search
			// superclasses; invoke still dispatches to a subclass override if the configured
			// authenticator has one.
			Method methodToInvoke = authenticatorClass.getDeclaredMethod(methodName, parameterTypes);
			// Needed because the method is protected and this class lives in another package.
			methodToInvoke.setAccessible(true);

			Object returnValue = methodToInvoke.invoke(authenticator, parameters);

			if (!(returnValue instanceof Boolean)) {
				throw new AuthenticatorHookException("Authenticator method did not return a boolean, but a " + returnValue.getClass().getCanonicalName(), tracker);
			}

			return (boolean) returnValue;
		} catch (SecurityException | NoSuchMethodException | IllegalArgumentException
				| IllegalAccessException e) {
			throw new AuthenticatorHookException(e, tracker);
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so the tracker exception carries the authenticator's
			// own failure.
			throw new AuthenticatorHookException(e.getCause(), tracker);
		}
	}

	// service desk customers are logged in by putting the principal into the session directly
	private boolean loginSdCustomer(@Nonnull HttpServletRequest httpServletRequest, @Nonnull Principal principal) {
		logger.debug("Adding SD-Customer {} to session context and returning true", principal.getName());
		// getSession() creates a session if none exists, so this path always ends with a session
		// holding the principal and always returns true.
		HttpSession httpSession = httpServletRequest.getSession();


		// session attributes used by the seraph DefaultAuthenticator
		httpSession.setAttribute("seraph_defaultauthenticator_user", principal);

		// clear the logged-out marker
		httpSession.setAttribute("seraph_defaultauthenticator_logged_out_user", null);

		return true;
	}
}
