package de.priritor.usersync.api;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import javax.annotation.Nonnull;

/**
 * A connector together with the result of validating its configuration.
 *
 * @param <C> connector type
 * @param <K> connector configuration type
 */
public class ConnectorAndValidationResult<C extends Connector<K>, K extends ConnectorConfiguration> {

    private final C connector;
    private final ValidationResult validationResult;

    /**
     * The validation result is stored as given and is not checked against the connector.
     */
    public ConnectorAndValidationResult(@Nonnull C connector, @Nonnull ValidationResult validationResult) {
        this.connector = connector;
        this.validationResult = validationResult;
    }

    @Nonnull
    public C getConnector() {
        return connector;
    }

    @Nonnull
    public ValidationResult getValidationResult() {
        return validationResult;
    }

    /**
     * @return the connector's unique id
     */
    @Nonnull
    public String getUniqueId() {
        // Read from the connector on each call, so it follows the connector rather than the moment
        // of construction.
        return connector.getUniqueId();
    }

    /**
     * @return when the connector's configuration was stored, in milliseconds since the epoch
     */
    public long getLastUpdated() {
        // Also read live from the connector.
        return connector.getLastUpdated();
    }
}
