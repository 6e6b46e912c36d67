/*
 * Holds the settings of the just-in-time connector, which adds no fields of its own to the
 * inherited base. The default mapping reads username, email and fullName from the incoming data
 * into the system name, e-mail and full name, then appends the shared group mapping. No mapping
 * writes a Crowd id attribute, so users are looked up by ATTR_NAME, the target of the username
 * mapping. Renaming that target therefore means changing both methods together.
 */
package de.priritor.usersync.builtin.jit;

import static de.priritor.retransform.config.Source.createSingle;
import static de.priritor.retransform.config.Target.Type.SYSTEM;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Target;
import de.priritor.usersync.spi.AbstractConnectorConfigurationImpl;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A JIT configuration; by default the user name, e-mail, full name and groups come from the login attributes
 * {@code username}, {@code email}, {@code fullName} and {@code GROUPS}, and users are found by user name.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class JitConnectorConfigurationImpl extends AbstractConnectorConfigurationImpl implements JitConnectorConfiguration {

    public JitConnectorConfigurationImpl() {
    }

    public JitConnectorConfigurationImpl(@Nonnull JitConnectorConfiguration other) {
        super(other);
    }

    @Nonnull
    @Override
    public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
        // A new list per call, so callers may change it freely; no entry here passes true as its
        // first flag.
        final List<AttributeTransformationConfig> configs = new ArrayList<>();
        configs.add(new AttributeTransformationConfig(createSingle("username"), new Target(SYSTEM, "ATTR_NAME"), false, true));
        configs.add(new AttributeTransformationConfig(createSingle("email"), new Target(SYSTEM, "ATTR_EMAIL"), false, true));
        configs.add(new AttributeTransformationConfig(createSingle("fullName"), new Target(SYSTEM, "ATTR_FULLNAME"), false, true));
        configs.add(GROUP_TRANSFORMATION);
        return configs;
    }

    @Nonnull
    @Override
    public String getDefaultFindByAttributeName() {
        return "ATTR_NAME";
    }

    @Nonnull
    @Override
    public ConnectorConfiguration sanitize() {
        // Masks nothing; sanitizing is a plain copy through the base copy constructor.
        return new JitConnectorConfigurationImpl(this);
    }

    @Override
    public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
        return JitConnector.class;
    }
}
