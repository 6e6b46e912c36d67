/*
 * Factory, looked up under the name "testConnectorFactory", that creates test connectors and their
 * configurations. create() passes the shared-home provider it received by injection, together with
 * the inherited service and user adapter, to each new connector. createEmptyConfiguration supplies
 * a mutable default configuration, and validate adds a check on the email domain to the base
 * validation. isVisible returns false, and the frontend fragment path points to the editor for
 * this connector type.
 */
package de.priritor.usersync.builtin.testconnector;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.commons.util.StringUtil;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SharedHomeProvider;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractConnectorFactory;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

@Named("testConnectorFactory")
@JsonAutoDetect
public class TestConnectorFactory extends AbstractConnectorFactory<TestConnector, TestConnectorConfiguration> {

    private final SharedHomeProvider sharedHomeProvider;

    @Inject
    public TestConnectorFactory(ConnectorService connectorService, SharedHomeProvider sharedHomeProvider, PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider) throws ConnectorFactoryAlreadyRegisteredException {
        super(connectorService, platformSpecificConfigDefaultsProvider);
        this.sharedHomeProvider = sharedHomeProvider;
    }


    @Override
    @Nonnull
    public TestConnector create(@Nonnull TestConnectorConfiguration testConnectorConfiguration, boolean newConnector, long lastUpdated) throws ConfigurationFailedException {
        // Each call builds a new connector, which loads or generates its test users in its own
        // constructor.
        return new TestConnector(connectorService, atlasUserAdapter, testConnectorConfiguration, sharedHomeProvider, newConnector, lastUpdated);
    }

    @Override
    @Nonnull
    public TestConnectorConfiguration createEmptyConfiguration(String uniqueId) {
        // Returns the mutable implementation so the caller can fill in the remaining fields; only
        // the name and the unique id are preset.
        TestConnectorConfigurationImpl mutableConfig = new TestConnectorConfigurationImpl();
        mutableConfig.setName("new Testconnector");
        mutableConfig.setUniqueId(uniqueId);
        return mutableConfig;
    }

    @Override
    @Nonnull
    public String getName() {
        return "Test Connector";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "Connector for testing purposes only";
    }

    @Override
    @Nonnull
    public Class<TestConnector> getConnectorClass() {
        return TestConnector.class;
    }

    @Override
    @Nonnull
    public Class<TestConnectorConfiguration> getConfigurationClass() {
        return TestConnectorConfiguration.class;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    @Nonnull
    public String getFilenameForConfigurationFragment() {
        return "frontend/editTestConnector.json";
    }

    @Override
    public String getSingleSyncInputTitle() {
        return "Testconnector";
    }

    @Override
    public String getSingleSyncInputDescription() {
        return "Enter an identifier to single sync a user";
    }

    @Nonnull
    @Override
    public ValidationResult validate(@Nonnull TestConnectorConfiguration config) {
        // Adds to the result of the base validation rather than replacing it.
        ValidationResult result = super.validate(config);
        // The email domain is passed to the fake-user generator whenever no test data is
        // configured.
        if (StringUtil.isNullOrEmpty(config.getEmailDomain())) {
            result.add("emailDomain", "Email domain must be set.", null);
        }
        return result;
    }
}
