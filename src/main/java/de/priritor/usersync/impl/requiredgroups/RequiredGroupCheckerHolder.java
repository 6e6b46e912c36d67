package de.priritor.usersync.impl.requiredgroups;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The required-group checks of a connector: one that decides group by group in the plug-in (regular expressions or
 * a Groovy script), and / or a filter the connector's server applies.
 */
public class RequiredGroupCheckerHolder {
    @Nullable
    private final LocalRequiredGroupChecker localRequiredGroupChecker;
    @Nullable
    private final ServerFilterBasedRequiredGroupChecker serverFilterBasedRequiredGroupChecker;

    public RequiredGroupCheckerHolder(@Nullable LocalRequiredGroupChecker localRequiredGroupChecker,
                                      @Nullable ServerFilterBasedRequiredGroupChecker serverFilterBasedRequiredGroupChecker) {
        this.localRequiredGroupChecker = localRequiredGroupChecker;
        this.serverFilterBasedRequiredGroupChecker = serverFilterBasedRequiredGroupChecker;
    }

    /**
     * Creates the checks from required-group settings: the Groovy script if it is switched on, else the regular
     * expressions if there are any; the server filter if it is switched on. A script that does not compile gives a
     * check that fails when used, so that a connector with it can still be created and its validation report the
     * script's error.
     *
     * @param requiredConnectorGroups regular expressions of the group names
     * @param useGroovy whether the script decides
     * @param groovyCode the script
     * @param useServerFilter whether the server filters
     * @param serverFilter the filter expression
     * @return the holder
     */
    @Nonnull
    public static RequiredGroupCheckerHolder create(@Nonnull List<String> requiredConnectorGroups, boolean useGroovy, @Nullable String groovyCode,
                                                    boolean useServerFilter, @Nullable String serverFilter) {
        LocalRequiredGroupChecker local = null;
        if (useGroovy && groovyCode != null && !groovyCode.trim().isEmpty()) {
            local = groovyChecker(groovyCode);
        } else if (!requiredConnectorGroups.isEmpty()) {
            local = new RegexBasedRequiredGroupChecker(requiredConnectorGroups);
        }
        ServerFilterBasedRequiredGroupChecker server = null;
        if (useServerFilter && serverFilter != null && !serverFilter.trim().isEmpty()) {
            server = new ServerFilterBasedRequiredGroupChecker(serverFilter);
        }
        return new RequiredGroupCheckerHolder(local, server);
    }

    @Nonnull
    private static LocalRequiredGroupChecker groovyChecker(@Nonnull String groovyCode) {
        try {
            return GroovyBasedRequiredGroupChecker.create(groovyCode);
        } catch (RequiredGroupCheckFailedException e) {
            return connectorGroup -> {
                throw new RequiredGroupCheckFailedException(e.getMessage(), e);
            };
        }
    }

    /** Whether any required-group check is configured. */
    public boolean hasRequiredGroupsConfigured() {
        return localRequiredGroupChecker != null || serverFilterBasedRequiredGroupChecker != null;
    }

    @Nonnull
    public Optional<LocalRequiredGroupChecker> getLocalRequiredGroupChecker() {
        return Optional.ofNullable(localRequiredGroupChecker);
    }

    @Nonnull
    public Optional<ServerFilterBasedRequiredGroupChecker> getServerFilterBasedRequiredGroupChecker() {
        return Optional.ofNullable(serverFilterBasedRequiredGroupChecker);
    }
}
