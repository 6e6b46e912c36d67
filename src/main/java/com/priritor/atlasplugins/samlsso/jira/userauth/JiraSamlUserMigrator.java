/*
 * Decides whether a Jira user carries the mark of a SAML-created account. isLegacySamlUser first
 * reads the boolean user preference createdFromSAMLSingleSignOn; if that is not true, it looks for
 * an attribute of the same name on the Crowd user, where any non-null value counts. The base class
 * receives only the user adapter; the Jira managers and Crowd service are used by this check
 * alone.
 */
package com.priritor.atlasplugins.samlsso.jira.userauth;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.ExtendedPreferences;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.priritor.atlasplugins.samlsso.userauth.AbstractSamlUserMigrator;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
public class JiraSamlUserMigrator extends AbstractSamlUserMigrator {

	private final static Logger logger = LoggerFactory.getLogger(JiraSamlUserMigrator.class);

	private final UserPreferencesManager userPreferencesManager;
	private final CrowdService crowdService;
	/**
	 * Imported by the bean name jiraUserManager so that Jira's own UserManager is injected.
	 */
	private final UserManager userManager;

	@Inject
	public JiraSamlUserMigrator(
			final AtlasUserAdapter atlasUserAdapter,
			final @JiraImport UserPreferencesManager userPreferencesManager,
			final @JiraImport CrowdService crowdService,
			final @JiraImport("jiraUserManager") UserManager userManager) {
		super(atlasUserAdapter);
		this.userPreferencesManager = userPreferencesManager;
		this.crowdService = crowdService;
		this.userManager = userManager;
	}

	@Override
	public boolean isLegacySamlUser(final @Nonnull String userid) {
		// check if the user's preferences in the DB mark this user as a
		// saml-user
		final String SAML_JIRA_LEGACY_ATTRIBUTE = "createdFromSAMLSingleSignOn";
		// Lookup is by user name; the Crowd lookup below uses this user's username rather than the
		// raw userid.
		final ApplicationUser appUser = userManager.getUserByName(userid); // contains username and userkey
		final ExtendedPreferences pref = userPreferencesManager.getExtendedPreferences(appUser);

		// A true preference ends the check at once, without asking Crowd.
		final boolean hasSAMLPref = pref.getBoolean(SAML_JIRA_LEGACY_ATTRIBUTE);
		if (hasSAMLPref) {
			return true;
		} else {
			// if nothing in DB, try to check CrowdService if there's a user with this attribute
			UserWithAttributes userWithAttributes = null;
			// Crowd is asked only when Jira knows the user; otherwise userWithAttributes stays
			// null and the method returns false with a warning.
			if (appUser != null) {
				userWithAttributes = crowdService.getUserWithAttributes(appUser.getUsername());
			}

			if (userWithAttributes == null) {
				logger.warn("CrowdService returned no user for userid {}, just returning false", userid);
				return false;
			}
			// Only presence matters: the stored value, e.g. "false", is not parsed, so any value
			// makes this true.
			return userWithAttributes.getValue(SAML_JIRA_LEGACY_ATTRIBUTE) != null;
		}
	}
}
