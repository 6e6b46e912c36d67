package com.priritor.atlasplugins.samlsso.configuration.frontend;

import com.atlassian.sal.api.user.UserProfile;
import com.priritor.atlasplugins.samlsso.configuration.AnalyticsProvider;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.api.ConfigurationService;
import de.priritor.usersync.api.LabelValue;
import de.priritor.usersync.api.UserSyncService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * The SSO configuration as the configuration back end (reconfigure) serves it: reading and changing any part of it
 * needs a system administrator, changing it web sudo; its analytics come from the {@link AnalyticsProvider}.
 */
@Component
public class SamlSsoConfigurationService implements ConfigurationService<ConfigurationData> {

    private static final Logger logger = LoggerFactory.getLogger(SamlSsoConfigurationService.class);

    /** The value of "no connector" in the connector list. */
    public static final String NO_CONNECTOR = "None";

    private final RunningConfiguration runningConfiguration;
    private final UserSyncService userSyncService;
    private final ObjectProvider<AnalyticsProvider> analyticsProvider;

    /**
     * @param analyticsProvider looked up when analytics are asked for (it needs the product's SSO service)
     */
    @Inject
    public SamlSsoConfigurationService(RunningConfiguration runningConfiguration, UserSyncService userSyncService,
                                       ObjectProvider<AnalyticsProvider> analyticsProvider) {
        this.runningConfiguration = runningConfiguration;
        this.userSyncService = userSyncService;
        this.analyticsProvider = analyticsProvider;
    }

    @Override
    public Predicate<UserProfile> getRequiredPrivilege(PrivilegeChecker.PrivilegeFactory privilegeFactory, PrivilegeChecker.AccessMode accessMode, @Nullable String uiPath) {
        return privilegeFactory.isSysadmin();
    }

    @Override
    public boolean isWebSudoRequired(PrivilegeChecker.AccessMode accessMode, HttpServletRequest request, UserProfile userProfile, @Nullable String uiPath) {
        return accessMode == PrivilegeChecker.AccessMode.WRITE;
    }

    @Override
    public int getAnalyticsConsentLevel() {
        return runningConfiguration.getConfigurationData().analyticsConsentLevel;
    }

    @Override
    public String getPluginFamily() {
        return "samlsso";
    }

    @Override
    public Map<String, Object> getAnalyticsData(int consentLevel) {
        AnalyticsProvider provider = analyticsProvider.getIfAvailable();
        if (provider == null) {
            logger.warn("No analytics provider, sending no analytics of the SSO configuration");
            return Collections.emptyMap();
        }
        return provider.createAnalyticsData(consentLevel);
    }

    /** The User Sync connectors an IdP can use, for a select field: "None" first, then name and unique id of each. */
    @Nonnull
    public List<LabelValue<String, String>> createConnectorList() {
        List<LabelValue<String, String>> connectors = new ArrayList<>();
        connectors.add(new LabelValue<>(NO_CONNECTOR, NO_CONNECTOR));
        connectors.addAll(userSyncService.getAvailableConnectorNamesAndUniqueIds());
        return connectors;
    }
}
