/*
 * Turns the login information from an identity provider into a local user name and makes sure that
 * user exists in the shape the provider's configuration asks for. providePrincipal builds one
 * structured data set from the login, derives the user name from it, then runs the User Sync
 * connector and/or the SAML create-or-update path depending on the update method. createOrUpdate
 * works through addToGroups, removeFromOtherGroups and template against the Crowd
 * DirectoryManager, while every step reports to the tracker. The user is looked up again at the
 * end, so the principal returned is the one actually stored. Failures of the connector or the
 * directory become LoginHandlerException; a user that is missing and may not be created gives a
 * null principal.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.priritor.atlasplugins.samlsso.TokenGenerator;
import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.SamlIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.SamlRunningIdPConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.exception.LoginHandlerException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.config.AttributeTransformationConfigTranslator;
import de.priritor.usersync.api.SyncSingleUserResult;
import de.priritor.usersync.api.UserSyncService;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Finds the user of a login, and creates or updates it as the IdP's configuration says:
 * <ul>
 * <li>the user name: the IdP's user look-up transformation, else the mapped {@code ATTR_NAME}, else the NameID;</li>
 * <li>User Sync ({@code CONNECTOR}, {@code CONNECTORANDSAML}): the connector syncs the user with the login's
 * attributes ({@code saml.<name>}, {@code ATTR_NAMEID});</li>
 * <li>SAML: a missing user is created (if allowed) in the directory for new users with the mapped
 * {@code ATTR_FULLNAME}, {@code ATTR_EMAIL} and the groups for new users (or customers) plus {@code ATTR_GROUPS};
 * an existing one is updated (if allowed; with remove from groups its direct groups become the mapped ones) and
 * reactivated (if allowed).</li>
 * </ul>
 */
@Component
public class DefaultPrincipalProvider implements PrincipalProvider {

	/**
	 * Passed to tracker.add so that tracker messages are logged under this class.
	 */
	private static final Logger logger = LoggerFactory.getLogger(DefaultPrincipalProvider.class);
	/**
	 * Key under which the login's NameID is put into the structured data, available to
	 * transformations and the connector.
	 */
	static final String ATTR_NAMEID = "ATTR_NAMEID";
	/**
	 * Target names looked up in the IdP's attribute transformer map; ATTR_NAME yields the user
	 * name when no look-up transformation gives one.
	 */
	static final String ATTR_NAME = "ATTR_NAME";
	static final String ATTR_FULLNAME = "ATTR_FULLNAME";
	static final String ATTR_EMAIL = "ATTR_EMAIL";
	static final String ATTR_GROUPS = "ATTR_GROUPS";

	/**
	 * Source of both the running IdP configurations, found by issuer, and the stored configuration
	 * data, found by id.
	 */
	private final RunningConfiguration pluginConfiguration;
	private final CrowdService crowdService;
	private final DirectoryManager directoryManager;
	private final UserSyncService userSyncService;

	@Inject
	public DefaultPrincipalProvider(@Qualifier("pluginConfiguration") RunningConfiguration pluginConfiguration,
			@ComponentImport CrowdService crowdService, @ComponentImport DirectoryManager directoryManager,
			UserSyncService userSyncService) {
		this.pluginConfiguration = pluginConfiguration;
		this.crowdService = crowdService;
		this.directoryManager = directoryManager;
		this.userSyncService = userSyncService;
	}

	@Nonnull
	@Override
	public PrincipalAndModified providePrincipal(@Nonnull LoginInformation loginInformation, boolean serviceDeskLogin,
			@Nonnull AuthenticationTracker tracker) throws LoginHandlerException {
		// Recorded first so the tracker holds the login even when one of the checks below throws.
		tracker.setLoginInformation(loginInformation);
		CommonRunningIdpConfiguration idp = pluginConfiguration.getRunningIdpConfiguration(loginInformation.getIssuer());
		if (idp == null) {
			throw new LoginHandlerException("No IdP is configured for " + loginInformation.getIssuer(), tracker);
		}
		// May be null; every later use checks for that or accepts a null.
		CommonIdpConfigurationData idpData = findData(idp);
		MapStructuredData data = StructuredData.create();
		// The whole attribute set sits under "saml" and each attribute also at top level;
		// ATTR_NAMEID is put last, so it wins over an attribute of the same name.
		data.put("saml", loginInformation.getAttributes());
		loginInformation.getAttributes().asMap().forEach(data::put);
		data.put(ATTR_NAMEID, loginInformation.getNameId());

		// Only SAML IdPs have transformers; for others the map is empty, so every lookup yields
		// null and transform returns an empty list.
		Map<String, AttributeTransformer> transformers = idp instanceof SamlRunningIdPConfiguration
				? ((SamlRunningIdPConfiguration) idp).getAttributeTransformerMap() : Collections.emptyMap();
		// first turns an empty, blank or failed result into null, so each fallback below runs. For
		// example, a look-up result of [" "] is skipped, then ATTR_NAME, then the NameID is tried.
		String userName = first(transform(idp.getUserLookUpTransformationConfig() == null ? null
				: AttributeTransformationConfigTranslator.translate(idp.getUserLookUpTransformationConfig(), false, null), data, tracker));
		if (userName == null) {
			userName = first(transform(transformers.get(ATTR_NAME), data, tracker));
		}
		if (userName == null) {
			userName = loginInformation.getNameId();
		}
		if (userName == null || userName.trim().isEmpty()) {
			throw new LoginHandlerException("The login names no user", tracker);
		}
		// Set before any user exists so the tracker names the user even if a later step fails.
		tracker.setUserId(userName);

		boolean modified = false;
		CommonIdpConfigurationData.UserUpdateMethod method = idp.getUserUpdateMethod();
		// The connector runs only with a connector UID in the stored data; with CONNECTORANDSAML
		// it runs first and the SAML path below then works on the name it returns.
		if ((method == CommonIdpConfigurationData.UserUpdateMethod.CONNECTOR
				|| method == CommonIdpConfigurationData.UserUpdateMethod.CONNECTORANDSAML)
				&& idpData != null && idpData.userSyncConnectorUID != null) {
			userName = syncByConnector(userName, idpData.userSyncConnectorUID, data, tracker);
			// Read back from the tracker, which syncByConnector sets from the connector's
			// operation.
			modified = tracker.isUpdatedUser();
		}
		// Skipped for plain CONNECTOR, so CONNECTORANDSAML runs both paths and a non-SAML IdP runs
		// at most the connector.
		if (idp instanceof SamlRunningIdPConfiguration && method != CommonIdpConfigurationData.UserUpdateMethod.CONNECTOR) {
			Map<String, List<String>> mapped = new HashMap<>();
			for (String target : List.of(ATTR_FULLNAME, ATTR_EMAIL, ATTR_GROUPS)) {
				// A failed transformation puts null here, not an empty list; createOrUpdate uses
				// that to tell a failure apart from having no values.
				mapped.put(target, transform(transformers.get(target), data, tracker));
			}
			Boolean samlModified = createOrUpdate(userName, (SamlRunningIdPConfiguration) idp,
					(SamlIdpConfigurationData) idpData, mapped, serviceDeskLogin, tracker);
			// null means the user is missing and may not be created, which ends the login without
			// a principal rather than with an exception.
			if (samlModified == null) {
				return new PrincipalAndModified(null, false);
			}
			modified |= samlModified;
		}
		// Looked up again so the name, details and active flag come from the stored user after any
		// sync or update.
		UserWithAttributes user = crowdService.getUserWithAttributes(userName);
		if (user == null) {
			tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "User {} does not exist", userName);
			return new PrincipalAndModified(null, false);
		}
		tracker.setUserId(user.getName());
		tracker.setFullName(user.getDisplayName());
		tracker.setEmailAddress(user.getEmailAddress());
		String name = user.getName();
		Principal principal = () -> name;
		// An inactive user never counts as modified; a user just created by the SAML path also
		// does not, since createOrUpdate returns false for creation.
		return new PrincipalAndModified(principal, modified && user.isActive());
	}

	@Nullable
	private CommonIdpConfigurationData findData(CommonRunningIdpConfiguration idp) {
		// Matches on id and takes the first match; null when no stored entry has that id.
		return pluginConfiguration.getConfigurationData().idpConfigurations.stream()
				.filter(data -> Objects.equals(data.id, idp.getId()))
				.findFirst().orElse(null);
	}

	/** Syncs the user by the connector; returns the name of the user it resulted in. */
	private String syncByConnector(String userName, String connectorUid, MapStructuredData data, AuthenticationTracker tracker)
			throws LoginHandlerException {
		try {
			// Any exception from the sync, including a null result, is wrapped in
			// LoginHandlerException with the connector UID and user name.
			SyncSingleUserResult result = userSyncService.syncSingleUser(userName, data, null, connectorUid, false);
			tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "User Sync connector {} synced {}: {}",
					connectorUid, userName, result.getResultingUserStatus());
			if (result.getAtlasUserResult() != null) {
				tracker.setCreatedUser(result.getAtlasUserResult().getOperation() == AtlasUserResult.Operation.ADDED);
				tracker.setUpdatedUser(result.getAtlasUserResult().getOperation() == AtlasUserResult.Operation.UPDATED);
				// The connector may have resolved a different user; its name is used when present,
				// else the name passed in.
				return result.getAtlasUserResult().getResultingUser().map(AtlasUser::getName).orElse(userName);
			}
			return userName;
		} catch (Exception e) {
			throw new LoginHandlerException("User Sync connector " + connectorUid + " failed for " + userName + ": " + e.getMessage(), e, tracker);
		}
	}

	/**
	 * Creates the missing user (if allowed) or updates the existing one (if allowed).
	 *
	 * @return whether the user changed; null if it is missing and may not be created
	 */
	@Nullable
	private Boolean createOrUpdate(String userName, SamlRunningIdPConfiguration idp, @Nullable SamlIdpConfigurationData idpData,
			Map<String, List<String>> mapped, boolean serviceDeskLogin, AuthenticationTracker tracker) throws LoginHandlerException {
		// Only the first mapped value of the full name and email counts; a failed or empty
		// transformation gives null.
		String fullName = first(mapped.get(ATTR_FULLNAME));
		String email = first(mapped.get(ATTR_EMAIL));
		// A failed groups transformation (null) adds no groups here.
		List<String> mappedGroups = Objects.requireNonNullElse(mapped.get(ATTR_GROUPS), List.of());
		UserWithAttributes existing = crowdService.getUserWithAttributes(userName);
		try {
			if (existing == null) {
				if (!idp.isEnableUserCreation()) {
					tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "User {} does not exist and may not be created", userName);
					return null;
				}
				// Falls back to directory 1 when there is no stored data or no directory for new
				// users.
				long directoryId = idpData != null && idpData.directoryIdForNewUsers != null ? idpData.directoryIdForNewUsers : 1L;
				UserTemplate template = new UserTemplate(userName, directoryId);
				template.setDisplayName(fullName == null ? userName : fullName);
				template.setEmailAddress(email == null ? "" : email);
				template.setActive(true);
				// The new user gets a password from TokenGenerator.create().
				directoryManager.addUser(directoryId, template, PasswordCredential.unencrypted(TokenGenerator.create()));
				// LinkedHashSet puts the configured default groups first, then the mapped ones,
				// dropping duplicates and keeping that order.
				Set<String> groups = new LinkedHashSet<>(serviceDeskLogin ? idp.getDefaultSDCustomerGroups() : idp.getDefaultUserGroups());
				groups.addAll(mappedGroups);
				addToGroups(directoryId, userName, groups, idp.isAddNonExistingGroups(), tracker);
				tracker.setCreatedUser(true);
				tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Created user {} in groups {}", userName, groups);
				// Creation returns false, so a new user is reported through the created flag, not
				// as modified.
				return false;
			}
			boolean modified = false;
			long directoryId = existing.getDirectoryId();
			// Reactivation runs regardless of isUpdateExisting.
			if (!existing.isActive() && idp.isEnableUserReactivation()) {
				UserTemplate template = template(existing);
				template.setActive(true);
				directoryManager.updateUser(directoryId, template);
				modified = true;
			}
			if (idp.isUpdateExisting()) {
				// A mapped value that is null never counts as a change, so a missing attribute
				// never clears the stored name or email.
				boolean detailsChanged = (fullName != null && !fullName.equals(existing.getDisplayName()))
						|| (email != null && !email.equals(existing.getEmailAddress()));
				if (detailsChanged) {
					UserTemplate template = template(existing);
					// template copies the stored inactive flag, so this keeps the reactivation
					// done above instead of undoing it.
					template.setActive(existing.isActive() || modified);
					if (fullName != null) {
						template.setDisplayName(fullName);
					}
					if (email != null) {
						template.setEmailAddress(email);
					}
					directoryManager.updateUser(directoryId, template);
				}
				// The non-short-circuit | makes addToGroups run even when the details already
				// changed.
				modified |= detailsChanged | addToGroups(directoryId, userName, mappedGroups, idp.isAddNonExistingGroups(), tracker);
				// With no groups transformer the mapped list is empty but not null, so every
				// direct group is removed; only a failed transformation (null) skips removal.
				if (idp.isRemoveFromGroups() && mapped.get(ATTR_GROUPS) != null) {
					modified |= removeFromOtherGroups(directoryId, userName, mappedGroups, tracker);
				}
			}
			if (modified) {
				tracker.setUpdatedUser(true);
				tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Updated user {}", userName);
			}
			return modified;
		} catch (Exception e) {
			// Any directory failure, including one partway through, is wrapped with the user name;
			// steps already done stay done.
			throw new LoginHandlerException("Creating or updating user " + userName + " failed: " + e.getMessage(), e, tracker);
		}
	}

	/** Adds the user to the groups it is not in (missing groups are created if allowed, else skipped); true if any. */
	private boolean addToGroups(long directoryId, String userName, Collection<String> groups, boolean createMissing,
			AuthenticationTracker tracker) throws Exception {
		boolean added = false;
		for (String group : groups) {
			if (group == null || group.trim().isEmpty()) {
				continue;
			}
			// Other lookup errors from groupExists propagate to createOrUpdate, which wraps them.
			if (!groupExists(directoryId, group)) {
				if (!createMissing) {
					tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Group {} does not exist, not adding {}", group, userName);
					continue;
				}
				directoryManager.addGroup(directoryId, new GroupTemplate(group, directoryId));
			}
			// Membership is checked first so that only real additions set the result.
			if (!directoryManager.isUserDirectGroupMember(directoryId, userName, group)) {
				directoryManager.addUserToGroup(directoryId, userName, group);
				added = true;
			}
		}
		return added;
	}

	/** Removes the user from its direct groups that are not among the groups; true if any. */
	private boolean removeFromOtherGroups(long directoryId, String userName, Collection<String> groups,
			AuthenticationTracker tracker) throws Exception {
		// Case-insensitive: a mapped "Developers" keeps a direct group named "developers". Nulls
		// are filtered first because this comparator rejects null.
		Set<String> keep = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		groups.stream().filter(Objects::nonNull).forEach(keep::add);
		boolean removed = false;
		// Asks for the names of all groups the user is a direct member of, with no limit on the
		// number of results.
		for (String group : directoryManager.searchDirectGroupRelationships(directoryId, QueryBuilder.queryFor(String.class,
				EntityDescriptor.group()).parentsOf(EntityDescriptor.user()).withName(userName).returningAtMost(EntityQuery.ALL_RESULTS))) {
			if (!keep.contains(group)) {
				directoryManager.removeUserFromGroup(directoryId, userName, group);
				tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Removed {} from group {}", userName, group);
				removed = true;
			}
		}
		return removed;
	}

	/**
	 * Copies only name, directory, display name, email and active flag; callers change fields on
	 * it before updateUser.
	 */
	private static UserTemplate template(UserWithAttributes user) {
		UserTemplate template = new UserTemplate(user.getName(), user.getDirectoryId());
		template.setDisplayName(user.getDisplayName());
		template.setEmailAddress(user.getEmailAddress());
		template.setActive(user.isActive());
		return template;
	}

	private boolean groupExists(long directoryId, String group) throws Exception {
		try {
			// A missing group may show up either as null or as GroupNotFoundException; both give
			// false.
			return directoryManager.findGroupWithAttributesByName(directoryId, group) != null;
		} catch (GroupNotFoundException e) {
			return false;
		}
	}

	/** The transformer's values (none without a transformer), or null if it failed. */
	@Nullable
	private static List<String> transform(@Nullable AttributeTransformer transformer, StructuredData data, AuthenticationTracker tracker) {
		// An empty list rather than null, so callers can tell "no transformer" apart from
		// "transformer failed".
		if (transformer == null) {
			return new ArrayList<>();
		}
		try {
			// Copied into a new list so callers get a list of their own.
			return new ArrayList<>(transformer.transform(data).getValues());
		} catch (Exception e) {
			tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Attribute transformation {} failed", transformer, e);
			return null;
		}
	}

	@Nullable
	private static String first(@Nullable List<String> values) {
		// Only the first value is looked at; it is returned untrimmed, and null, empty or blank
		// gives null.
		return values == null || values.isEmpty() || values.get(0) == null || values.get(0).trim().isEmpty() ? null : values.get(0);
	}
}
