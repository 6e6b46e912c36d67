package com.priritor.atlasplugins.samlsso;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.samlauth.api.AdditionalAuthenticationData;
import de.priritor.samlauth.api.AdditionalAuthenticationService;
import de.priritor.samlauth.api.AdditionalAuthenticationStatus;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Implementation of an {@link AdditionalAuthenticationService} using the
 * {@link AuthenticationTracker} and the REST endpoints
 */
@Component
@ExportAsService({AdditionalAuthenticationService.class})
public class AdditionalAuthenticationServiceImpl implements InternalAdditionalAuthenticationService {

    private static final Logger logger = LoggerFactory.getLogger(AdditionalAuthenticationServiceImpl.class);
    // Session attribute written by requestAuthentication with the latest tracker id. Values stored
    // under this exact name are only found again if the name stays unchanged.
    private static final String LAST_STATUS_SESSION_ATTRIBUTE = "lastAddtitionalSamlAuthentication";

    private final AuthenticationTrackerRepository repository;
    private final SamlSsoService samlSsoService;
    // CHECKSTYLE:OFF
    private final AgingMap<String, String> confirmationTokenMap = new AgingMap<>();
    // CHECKSTYLE:ON

    /**
     * Constructor.
     *
     * @param repository tracker repository
     * @param samlSsoService SamlSsoService
     */
    @Inject
    public AdditionalAuthenticationServiceImpl(final AuthenticationTrackerRepository repository,
            final SamlSsoService samlSsoService) {
        this.repository = repository;
        this.samlSsoService = samlSsoService;
    }

    /**
     * Check if the warning message should be shown if the session did not exist.
     *
     * This is based on the running configurations. If on of the Identity Provider configuration has enabled
     * the additional authentication feature and this warning is enabled, this method will return true.
     * @param runningConfiguration Config to check
     * @return true if message should be shown
     */
    public static boolean checkToShowNoIdPSessionMessage(@Nonnull RunningConfiguration runningConfiguration) {
        // The configuration switch is checked first. When it is off, no IdP setting can turn the
        // message on.
        if (!runningConfiguration.isShowLogoutMessageForWebsudoWhenNoIdPSession()) {
            return false;
        }
        // True if at least one running IdP has additional authentication enabled. An empty IdP
        // list gives false.
        return runningConfiguration.getRunningIdPConfigurations().stream().anyMatch(CommonRunningIdpConfiguration::isEnableAdditionalAuthentication);
    }

    @Override
    public AdditionalAuthenticationData requestAuthentication(@Nonnull HttpServletRequest httpServletRequest, @Nonnull String confirmationMessage) {
        // Enablement depends on the IdP stored in the session. A request without a session or
        // without that attribute gets a disabled result with null id and URLs.
        if (isEnabledAndSamlSession(httpServletRequest)) {
            AuthenticationTracker tracker = repository.create();
            tracker.setConfirmationMessage(confirmationMessage);
            // Example: if the initiate URL is /sso and the tracker id is abc, this gives
            // /sso?additional&tracker=abc. The additional parameter carries no value.
            String url = samlSsoService.getRelativeInitiateSSOUrl() + "?" + "additional" + "&tracker=" + tracker.getTrackerId();
            String statusUrl = samlSsoService.getRelativeBaseUrl() + "/rest/samlsso-admin/1.0/additionalauth/status/" + tracker.getTrackerId();
            // getSession(false) never creates a session. If it is null here, the tracker created
            // above is left unused and a disabled result is returned.
            HttpSession session = httpServletRequest.getSession(false);
            if (session == null) {
                logger.error("Session is null here, this should never happen.");
                return new AdditionalAuthenticationDataImpl(false, null, null, null);
            }

            // Each request overwrites this attribute, so only the latest tracker id per session is
            // kept.
            session.setAttribute(LAST_STATUS_SESSION_ATTRIBUTE, tracker.getTrackerId());

            return new AdditionalAuthenticationDataImpl(true, tracker.getTrackerId(), url, statusUrl );

        } else {
            return new AdditionalAuthenticationDataImpl(false, null, null, null);
        }
    }

    @Override
    public AdditionalAuthenticationStatus getStatus(@Nonnull String id) {
        // An unknown id yields null rather than a status object, so callers must check for it.
        AuthenticationTracker tracker = repository.get(id, false);
        if (tracker == null) {
            return null;
        }
        return new AdditionalAuthenticationStatusImpl(tracker);
    }

    @Nonnull
    @Override
    public AdditionalAuthenticationEnabledResult getEnablementStatus(@Nonnull HttpServletRequest httpServletRequest) {
        HttpSession session = httpServletRequest.getSession(false);
        // Computed before the session checks because every disabled result below reports it.
        boolean showNoIdPSessionMessage = checkToShowNoIdPSessionMessage(samlSsoService.getRunningConfiguration());
        if (session == null) {
            return new AdditionalAuthenticationEnabledResult(false, false, showNoIdPSessionMessage, samlSsoService.getLogoutUrl());
        }

        // The attribute is read as the entity id of the IdP. A missing or empty value means the
        // feature is off for this session.
        String idpEntityId = (String) session.getAttribute("identityProvider");
        if (idpEntityId == null || idpEntityId.isEmpty()) {
            return new AdditionalAuthenticationEnabledResult(false, false, showNoIdPSessionMessage, samlSsoService.getLogoutUrl());
        }

        CommonRunningIdpConfiguration idpConfig = samlSsoService.getRunningConfiguration().getRunningIdpConfiguration(idpEntityId);
        // An IdP that is no longer in the running configuration also counts as disabled.
        if (idpConfig == null) {
            return new AdditionalAuthenticationEnabledResult(false, false, showNoIdPSessionMessage, samlSsoService.getLogoutUrl());
        }

        // The enabled and hide-password flags come from this IdP's own configuration.
        return new AdditionalAuthenticationEnabledResult(idpConfig.isEnableAdditionalAuthentication(), idpConfig.isHidePasswordFieldForAdditionalAuthentication(), idpConfig.isEnableAdditionalAuthentication(), samlSsoService.getLogoutUrl());
    }

    /**
     * Check if the feature is enabled and it is a saml session.
     * This means, that a {@link AdditionalAuthenticationService#requestAuthentication(HttpServletRequest, String) }
     * will work for this request / session.
     *
     * @param httpServletRequest current servlet request
     * @return true if the features are enabled.
     */
    public boolean isEnabledAndSamlSession(@Nonnull HttpServletRequest httpServletRequest) {
        // Every call runs the full enablement lookup, including reading the running configuration.
        return getEnablementStatus(httpServletRequest).isEnabled();
    }

    /**
     * Check, if the this status was requested in the same session as the current one and if
     * the additional authentication feature was not already used by the current session.
     *
     * @param status status
     * @param req current request
     * @param clearAfter if set to true, all required session information will be removed.
     * @return true if the status should be used in this session
     */
    public boolean isSameSession(AdditionalAuthenticationStatus status, HttpServletRequest req, boolean clearAfter) {
        HttpSession session = req.getSession(false);
        if (session != null) {
            // The key is ADDITIONALAUTH_ plus the status id, not LAST_STATUS_SESSION_ATTRIBUTE.
            // With clearAfter the key is removed, so a second call for the same status returns
            // false.
            boolean ispresent = session.getAttribute("ADDITIONALAUTH_" + status.getId()) != null;
            if (ispresent && clearAfter) {
                session.removeAttribute("ADDITIONALAUTH_" + status.getId());
            }
            return ispresent;
        }
        return false;
    }

    @Override
    public String createConfirmToken(@Nonnull String statusId) {
        // Each call maps a fresh token to the status id, so several tokens may point to the same
        // status.
        String token = TokenGenerator.create();
        confirmationTokenMap.put(token, statusId);
        logger.debug("Created confirmationToken for status {}", statusId);
        return token;
    }

    @Override
    public boolean confirm(@Nonnull String confirmToken) {

        String statusId = confirmationTokenMap.get(confirmToken);
        if (logger.isDebugEnabled()) {
            logger.debug("Loaded status {} from confirmation token", statusId);
        }
        if (statusId != null) {
            // The token is removed before the tracker lookup. Each token therefore confirms at
            // most once, even when the tracker is gone.
            confirmationTokenMap.remove(confirmToken);

            // The tracker may have been removed after the token was issued.
            AuthenticationTracker tracker = repository.get(statusId, false);
            if (tracker != null) {
                tracker.setConfirmed(true);
                return true;
            } else {
                logger.warn("Could not find tracker {} to set confirmation", statusId);
                return false;
            }
        } else {
            if(logger.isWarnEnabled()) {
                logger.warn("No AuthenticationTracker found for confirmToken");
            }
            return false;
        }
    }


    /**
     * Implementation of the {@link AdditionalAuthenticationData}
     */
    @JsonAutoDetect
    public static class AdditionalAuthenticationDataImpl implements AdditionalAuthenticationData {

        /**
         * statusId and both URLs are null whenever enabled is false.
         */
        private final String statusId;
        private final String authenticationUrl;
        private final String statusUrl;
        private final boolean enabled;

        /**
         * Constructor.
         * @param enabled true if the feature is enabled
         * @param statusId status id
         * @param loginUrl login url
         * @param statusUrl status url
         */
        public AdditionalAuthenticationDataImpl(boolean enabled, String statusId, String loginUrl, String statusUrl) {
            this.enabled = enabled;
            this.statusId = statusId;
            this.authenticationUrl = loginUrl;
            this.statusUrl = statusUrl;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public String getStatusId() {
            return statusId;
        }

        @Override
        public String getAuthenticationUrl() {
            return authenticationUrl;
        }

        public String getStatusUrl() {
            return statusUrl;
        }

    }

    /**
     * Implementation of the {@link AdditionalAuthenticationStatus} using the tracker.
     */
    @JsonAutoDetect
    public static class AdditionalAuthenticationStatusImpl implements AdditionalAuthenticationStatus {

        /**
         * Getters read the live tracker. Later changes such as setConfirmed show up in an existing
         * status object.
         */
        private final AuthenticationTracker tracker;

        /**
         * Create a new object for the given tracker.
         * @param tracker tracker
         */
        public AdditionalAuthenticationStatusImpl(AuthenticationTracker tracker) {
            this.tracker = tracker;
        }

        @Override
        public String getId() {
            return tracker.getTrackerId();
        }

        @Override
        public boolean isSuccess() {
            // Only REAUTHENTICATED counts as success. A done tracker in any other state is a
            // failure.
            return tracker.getStatus() == SAMLAuthenticationTracker.Status.REAUTHENTICATED;
        }

        public boolean isDone() {
            // Any status other than NEW or IN_PROGRESS counts as done, whether it succeeded or
            // not.
            return tracker.getStatus() != SAMLAuthenticationTracker.Status.NEW && tracker.getStatus() != SAMLAuthenticationTracker.Status.IN_PROGRESS;
        }

        @Override
        public String getStatusMessage() {
            return tracker.getStatusMessage();
        }


        public String getUserId() {
            return tracker.getUserId();
        }

        public long getLastModified() {
            return tracker.getLastModified();
        }

        @Override
        public boolean isConfirmed() {
            return tracker.isConfirmed();
        }

    }

}
