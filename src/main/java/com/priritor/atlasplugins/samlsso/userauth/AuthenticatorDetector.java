package com.priritor.atlasplugins.samlsso.userauth;

/**
 * Tells how the host's authenticator is set up.
 */
public interface AuthenticatorDetector {

	/** Whether password logins are denied (the host's authenticator is the plug-in's deny-password one). */
	boolean isDenyPasswordAuthenticator();

	/** Whether password logins are denied to all but system administrators. */
	boolean isNoSysadminDenyPasswordAuthenticator();
}
