/*
 * Holds the settings for the inactive-user cleanup connector: the last-login limit as a string,
 * two on/off switches and two group lists. Fields start at defaults and are changed through
 * setters, which ignore a null limit and store copies of the lists. The copy constructor runs each
 * value through those setters, so a copy gets its own lists. The rest of the members report fixed
 * values: no default attribute transformations, "NONE" as the find-by attribute, an unchanged
 * sanitize result, and the cleanup connector class.
 */
package de.priritor.usersync.builtin.disableInactive;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.spi.AbstractConnectorConfigurationImpl;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class DisableInactiveConnectorConfigurationImpl extends AbstractConnectorConfigurationImpl implements DisableInactiveConnectorConfiguration {
    @Nonnull
    private String maxDurationSinceLastLogin = "30";
    private boolean disableUsersWithoutTimestamp = false;
    private boolean disableByLastLoginEnabled = true;
    @Nonnull
    private List<String> groupWhitelist = Collections.emptyList();
    @Nonnull
    private List<String> groupsToDisable = Collections.emptyList();

    public DisableInactiveConnectorConfigurationImpl() {
    }

    /**
     * The base class copies the shared settings first. Each setter then copies one value from
     * other, so later changes to other's lists do not reach this instance.
     */
    public DisableInactiveConnectorConfigurationImpl(DisableInactiveConnectorConfiguration other) {
        super(other);
        setDisableUsersWithoutTimestamp(other.isDisableUsersWithoutTimestamp());
        setMaxDurationSinceLastLogin(other.getMaxDurationSinceLastLogin());
        setGroupWhitelist(other.getGroupWhitelist());
        setDisableByLastLoginEnabled(other.isDisableByLastLoginEnabled());
        setGroupsToDisable(other.getGroupsToDisable());
    }

    @Nonnull
    @Override
    public String getMaxDurationSinceLastLogin() {
        return maxDurationSinceLastLogin;
    }

    /**
     * A null argument is ignored and the previous value stays, e.g. "30" remains after
     * setMaxDurationSinceLastLogin(null).
     */
    public void setMaxDurationSinceLastLogin(String maxDurationSinceLastLogin) {
        if(maxDurationSinceLastLogin != null) {
            this.maxDurationSinceLastLogin = maxDurationSinceLastLogin;
        }
    }

    @Nonnull
    @Override
    public List<String> getGroupWhitelist() {
        return groupWhitelist;
    }
    /**
     * The list is copied, so the caller's list and this field are separate; a null argument makes
     * the ArrayList constructor throw NullPointerException.
     */
    public void setGroupWhitelist(@Nonnull List<String> groupWhitelist) {
        this.groupWhitelist = new ArrayList<>(groupWhitelist);
    }

    @Override
    public boolean isDisableUsersWithoutTimestamp() {
        return disableUsersWithoutTimestamp;
    }

    public void setDisableUsersWithoutTimestamp(boolean disableUsersWithoutTimestamp) {
        this.disableUsersWithoutTimestamp = disableUsersWithoutTimestamp;
    }

    @Override
    @Nonnull
    public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
        return Collections.emptyList();
    }

    @Nonnull
    @Override
    public String getDefaultFindByAttributeName() {
        // This connector looks up no users by attribute, so it reports the fixed name "NONE".
        return "NONE";
    }

    @Override
    @Nonnull
    public ConnectorConfiguration sanitize() {
        return this;
    }

    @Override
    public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
        return DisableInactiveUsersConnector.class;
    }

    @Override
    public boolean isDisableByLastLoginEnabled() {
        return disableByLastLoginEnabled;
    }

    public void setDisableByLastLoginEnabled(boolean disableByLastLoginEnabled) {
        this.disableByLastLoginEnabled = disableByLastLoginEnabled;
    }

    @Override
    @Nonnull
    public List<String> getGroupsToDisable() {
        return groupsToDisable;
    }

    public void setGroupsToDisable(@Nonnull List<String> groupsToDisable) {
        this.groupsToDisable = new ArrayList<>(groupsToDisable);
    }
}
