/*
 * Holds the settings of the connector that runs a user-supplied Groovy script: the script text in
 * groovyCode plus whatever the inherited base keeps. The copy constructor calls the base copy
 * first and then takes the script, and sanitize reuses it, so a new field must be copied there to
 * survive sanitizing. The default mapping reads the script's id, username, fullName and email keys
 * plus the groups. The id lands in the Crowd attribute groovy_ID, which
 * getDefaultFindByAttributeName also returns, so lookups and the stored id stay in step.
 */
package de.priritor.usersync.builtin.groovyconnector;

import static de.priritor.retransform.config.Source.createSingle;
import static de.priritor.retransform.config.Target.Type.CROWD;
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
import javax.annotation.Nullable;

/**
 * A Groovy connector configuration. By default the script's attributes {@code id} (kept as the Crowd attribute
 * {@value #ID_ATTRIBUTE}, by which users are found), {@code username}, {@code fullName}, {@code email} and
 * {@code GROUPS} make the user.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroovyConnectorConfigurationImpl extends AbstractConnectorConfigurationImpl implements GroovyConnectorConfiguration
{
  /** The attribute that holds the script's id of a user. */
  public static final String ID_ATTRIBUTE = "groovy_ID";

  /**
   * Starts null; the default constructor sets no script, and a null passed to the setter is kept
   * as is.
   */
  @Nullable
  private String groovyCode;

  public GroovyConnectorConfigurationImpl()
  {
  }

  public GroovyConnectorConfigurationImpl(@Nonnull final GroovyConnectorConfiguration other)
  {
    super(other);
    setGroovyCode(other.getGroovyCode());
  }

  @Nullable
  @Override
  public String getGroovyCode()
  {
    return groovyCode;
  }

  public void setGroovyCode(@Nullable final String groovyCode)
  {
    this.groovyCode = groovyCode;
  }

  @Nonnull
  @Override
  public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs()
  {
    // A fresh list on each call, so callers may add or remove entries without affecting later
    // defaults; only the id mapping passes true as its first flag.
    final List<AttributeTransformationConfig> configs = new ArrayList<>();
    configs.add(new AttributeTransformationConfig(createSingle("id"), new Target(CROWD, ID_ATTRIBUTE), true, true));
    configs.add(new AttributeTransformationConfig(createSingle("username"), new Target(SYSTEM, "ATTR_NAME"), false, true));
    configs.add(new AttributeTransformationConfig(createSingle("fullName"), new Target(SYSTEM, "ATTR_FULLNAME"), false, true));
    configs.add(new AttributeTransformationConfig(createSingle("email"), new Target(SYSTEM, "ATTR_EMAIL"), false, true));
    configs.add(GROUP_TRANSFORMATION);
    return configs;
  }

  @Nonnull
  @Override
  public String getDefaultFindByAttributeName()
  {
    return ID_ATTRIBUTE;
  }

  @Nonnull
  @Override
  public ConnectorConfiguration sanitize()
  {
    // Masks no field: the copy keeps the script text unchanged.
    return new GroovyConnectorConfigurationImpl(this);
  }

  @Override
  public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass()
  {
    return GroovyConnector.class;
  }
}
