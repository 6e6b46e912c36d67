package com.priritor.atlasplugins.samlsso;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.samlauth.api.AdditionalAuthenticationService;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

/**
 * Interface for internal use of the {@link AdditionalAuthenticationService}.
 *
 */
public interface InternalAdditionalAuthenticationService extends AdditionalAuthenticationService {

    /**
     * Get the status of the additional authentication enablement.
     *
     * @param httpServletRequest the current servlet request
     * @return enablement result
     */
    AdditionalAuthenticationEnabledResult getEnablementStatus(@Nonnull HttpServletRequest httpServletRequest);


    /**
     * Result for an enablement status
     */
    @JsonAutoDetect
    class AdditionalAuthenticationEnabledResult {
        /**
         * All fields are final, so a result cannot change after construction.
         */
        private final boolean enabled;
        private final boolean hidePasswordField;
        private final String logoutUrl;
        /**
         * Set independently of enabled, so a disabled result may still ask for the message to be
         * shown.
         */
        private final boolean showNotEnabledMessage;

        /**
         * Constructor with the enabled flag and the logout URL only.
         * This will set the parameter hidePasswordField to false and showNotEnabledMessage to true
         * @param enabled true if enabled
         * @param logoutUrl logout URL
         */
        public AdditionalAuthenticationEnabledResult(boolean enabled, @Nonnull String logoutUrl) {
            // Defaults: the password field is shown and the not-enabled message is shown.
            this(enabled, false, true, logoutUrl);
        }

        /**
         * Constructor with all parameters.
         * @param enabled true if enabled
         * @param hidePasswordField true if the password field should be hidden
         * @param showNotEnabledMessage true if the not-enabled message should be shown
         * @param logoutUrl logout URL
         */
        public AdditionalAuthenticationEnabledResult(boolean enabled, boolean hidePasswordField, boolean showNotEnabledMessage, @Nonnull String logoutUrl) {
            // Both constructors declare logoutUrl as @Nonnull, and getLogoutUrl repeats that
            // guarantee.
            this.enabled = enabled;
            this.hidePasswordField = hidePasswordField;
            this.showNotEnabledMessage = showNotEnabledMessage;
            this.logoutUrl = logoutUrl;
        }

        /**
         * @return true if enabled.
         */
        public boolean isEnabled() {
            return enabled;
        }

        /**
         * @return true if the password field should be hidden.
         */
        public boolean isHidePasswordField() {
            return hidePasswordField;
        }

        /**
         * @return true if the not-enabled message should be displayed
         */
        public boolean isShowNotEnabledMessage() {
            return showNotEnabledMessage;
        }

        /**
         * @return Logout url
         */
        @Nonnull
        public String getLogoutUrl() {
            return logoutUrl;
        }
    }
}
