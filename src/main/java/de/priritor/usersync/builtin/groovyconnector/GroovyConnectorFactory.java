/*
 * Creates Groovy connectors and their configurations. It compiles the configured script source
 * into a GroovyConnectorCode instance and passes it to a new GroovyConnector. Compilation adds a
 * fixed set of imports and uses the factory's class loader as parent, so scripts can refer to the
 * plugin's API types without import statements. Validation compiles the script as a check. An
 * empty script or a compile error is reported as an error, and use of the deprecated
 * syncSingleUser signature is reported as a warning.
 */
package de.priritor.usersync.builtin.groovyconnector;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.Utils;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractConnectorFactory;

import groovy.lang.GroovyClassLoader;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ImportCustomizer;

@Named("groovyConnectorFactory")
public class GroovyConnectorFactory extends AbstractConnectorFactory<GroovyConnector, GroovyConnectorConfiguration>
{
  /**
   * Passed into every created connector, which in turn hands it to the script.
   */
  private final ComponentLocator componentLocator;

  /**
   * Read once when the class is initialised; each new empty configuration starts with this script
   * text.
   */
  private static final String DEFAULT_SCRIPT = Utils.readFromClasspath("/GroovyConnectorDefault.groovy");

  @Inject
  public GroovyConnectorFactory(final ConnectorService connectorService,
                                @ComponentImport final ComponentLocator componentLocator,
                                final PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider) throws ConnectorFactoryAlreadyRegisteredException
  {
    super(connectorService, platformSpecificConfigDefaultsProvider);
    this.componentLocator = componentLocator;
  }

  @Nonnull
  @Override
  public GroovyConnector create(@Nonnull final GroovyConnectorConfiguration connectorConfiguration,
                                final boolean newConnector,
                                final long lastUpdated) throws ConfigurationFailedException
  {
    try
    {
      // A compile failure does not abort creation. The connector is built with a null script and
      // reports failures when it is used, while a ConfigurationFailedException from the
      // constructor still propagates.
      final GroovyConnectorCode groovyCode = compileGroovyCode(connectorConfiguration.getGroovyCode());

      return new GroovyConnector(connectorService, connectorConfiguration, groovyCode, componentLocator, atlasUserAdapter, newConnector, lastUpdated);
    }
    catch (final GroovyScriptCompilationFailedException e)
    {
      return new GroovyConnector(connectorService, connectorConfiguration, null, componentLocator, atlasUserAdapter, newConnector, lastUpdated);
    }
  }

  @Nonnull
  @Override
  public Class<GroovyConnector> getConnectorClass()
  {
    return GroovyConnector.class;
  }

  @Nonnull
  @Override
  public Class<GroovyConnectorConfiguration> getConfigurationClass()
  {
    return GroovyConnectorConfiguration.class;
  }

  @Nonnull
  @Override
  public String getName()
  {
    return "Groovy";
  }

  @Nonnull
  @Override
  public String getDescription()
  {
    return "Connector containing a Groovy Script";
  }

  @Nonnull
  @Override
  public GroovyConnectorConfiguration createEmptyConfiguration(final String uniqueId)
  {
    final GroovyConnectorConfigurationImpl config = new GroovyConnectorConfigurationImpl();

    config.setName("new Groovy Connector");
    config.setUniqueId(uniqueId);
    config.setGroovyCode(DEFAULT_SCRIPT);

    return config;
  }

  @Nonnull
  @Override
  public ValidationResult validate(@Nonnull final GroovyConnectorConfiguration config)
  {
    final ValidationResult validationResult = super.validate(config);
    final ValidationResult codeResult = ValidationResult.create();
    // The code sub-result is attached under the key groovyCode before it is filled, so the errors
    // and warnings added below appear in the returned result.
    validationResult.add("groovyCode", codeResult);

    // Null and the empty string both produce the same "must not be empty" error; whitespace-only
    // code is passed on to compilation.
    if (config.getGroovyCode() != null && !config.getGroovyCode().isEmpty())
    {
      try
      {
        // The instance is used only for the signature check and then discarded. Its no-argument
        // constructor runs, but init() is not called.
        final GroovyConnectorCode compiledCode = compileGroovyCode(config.getGroovyCode());

        if (usesDeprecatedSyncSingleUser(compiledCode))
        {
          codeResult.addWarning("The code should override syncSingleUser(SyncSingleUserWrapper) instead of syncSingleUser(String,Map,Map)");
        }
      }
      catch (final GroovyScriptCompilationFailedException e)
      {
        codeResult.addError(e.getMessage());
      }
    }
    else
    {
      codeResult.addError("GroovyCode must not be empty");
    }

    return validationResult;
  }

  private boolean usesDeprecatedSyncSingleUser(final GroovyConnectorCode compiledCode)
  {
    try
    {
      // Same exact-signature, declared-only lookup as the connector's
      // doesOverrideSyncSingleUserWithMapParameter.
      compiledCode.getClass().getDeclaredMethod("syncSingleUser", String.class, Map.class, Map.class);

      return true;
    }
    catch (final NoSuchMethodException e)
    {
      return false;
    }
  }

  public GroovyConnectorCode compileGroovyCode(final String groovyCode) throws GroovyScriptCompilationFailedException
  {
    final CompilerConfiguration compilerConfig = new CompilerConfiguration();

    final ImportCustomizer importCustomizer = new ImportCustomizer();
    // Star imports let script authors use these packages' types unqualified.
    importCustomizer.addStarImports(
            "de.priritor.usersync.builtin.groovyconnector",
            "de.priritor.usersync.api",
            "de.priritor.usersync.api.exception",
            "de.priritor.usersync.spi",
            "de.priritor.usersync.util",
            "de.priritor.usersync.util.http",
            "de.priritor.atlasuser.api.user",
            "de.priritor.atlasuser.api.directory",
            "de.priritor.atlasuser.api.exception",
            "de.priritor.atlasuser.api",
            "de.priritor.atlasuser.impl.user",
            "de.priritor.retransform.data",
            "javax.annotation",
            "groovy.json",
            "okhttp3"
    );

    // Static star import of FindUserResult makes its static members callable unqualified in
    // scripts.
    importCustomizer.addStaticStars(
            "de.priritor.usersync.api.FindUserResult"
    );

    compilerConfig.addCompilationCustomizers(importCustomizer);

    // Using the factory's class loader as parent lets the script see the plugin's classes.
    try (final GroovyClassLoader groovyClassLoader = new GroovyClassLoader(getClass().getClassLoader(), compilerConfig))
    {
      final Class<GroovyConnectorCode> scriptClass = groovyClassLoader.parseClass(groovyCode);
      // The script class needs a public no-argument constructor. If it does not extend
      // GroovyConnectorCode, the cast on return throws ClassCastException, which is wrapped below.
      return scriptClass.getConstructor().newInstance();
    }
    catch (final CompilationFailedException | ClassCastException | IOException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e)
    {
      // Every compile, cast and instantiation failure is wrapped in one exception type, and that
      // is the only one create and validate catch.
      throw new GroovyScriptCompilationFailedException(e);
    }
  }

  @Nonnull
  @Override
  public String getFilenameForConfigurationFragment()
  {
    return "frontend/editGroovyConnector.json";
  }
}
