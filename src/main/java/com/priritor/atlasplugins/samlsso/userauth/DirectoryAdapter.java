package com.priritor.atlasplugins.samlsso.userauth;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The host's user directories and groups as the SSO part needs them.
 */
public interface DirectoryAdapter {

	boolean directoryExists(long directoryId);

	boolean groupExists(String name);

	/** The names of the host's groups; may be empty if the host does not list them. */
	@Nonnull
	List<String> getGroupNames();

	/** Tells the host (Jira) that the user is about to be authenticated. */
	void publishJiraBeforeUserAuthenticateEvent(@Nonnull String username);
}
