/*
 * Turns a compiled Groovy script into a user-sync connector by sending each sync, find-user and
 * single-user-sync request to the matching method of the script object. The constructor gives the
 * script references to this connector and its services and then calls its init(). Each operation
 * first checks whether the script exists. Reflection then finds out which script methods are
 * declared, and that choice decides both which method is called and which capabilities the
 * connector reports. A missing script never blocks construction: later operations return a failure
 * result instead.
 */
package de.priritor.usersync.builtin.groovyconnector;

import com.atlassian.sal.api.component.ComponentLocator;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncSingleUserResult;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.NotImplementedException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.spi.AbstractConnector;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroovyConnector extends AbstractConnector<GroovyConnectorConfiguration>
{
  private static final Logger logger = LoggerFactory.getLogger(GroovyConnector.class);

  /**
   * Compiled script instance, or null when compilation failed; every delegating method checks for
   * null before using it.
   */
  private final GroovyConnectorCode groovyCode;

  /** this constructor is used in the factory */
  protected GroovyConnector(@Nonnull final ConnectorService connectorService,
                            @Nonnull final GroovyConnectorConfiguration configuration,
                            @Nullable final GroovyConnectorCode groovyCode,
                            @Nonnull final ComponentLocator componentLocator,
                            @Nonnull final AtlasUserAdapter atlasUserAdapter,
                            final boolean newConnector,
                            final long lastUpdated) throws ConfigurationFailedException
  {
    super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, "/data/usersyncAttributeMappingTemplates/GroovyConnector.json");

    this.groovyCode = groovyCode;

    // A null script only logs a warning here; the connector is still built, and each operation
    // later reports the missing script instead of throwing.
    if (groovyCode == null)
    {
      logger.warn("Script is null!");
    }
    else
    {
      // These back-references are assigned before init() so that the script's init can already use
      // the connector, component locator, user adapter and connector service.
      groovyCode.connector = this;
      groovyCode.componentLocator = componentLocator;
      groovyCode.atlasUserAdapter = atlasUserAdapter;
      groovyCode.connectorService = connectorService;

      groovyCode.init();
    }

  }

  @Override
  protected void doSync(@Nonnull final SyncFunction syncFunction, @Nonnull final SyncStatusFacade syncStatusFacade)
  {
    // A null sync status counts as a real run. Simulation is rejected before the null-script
    // check, so a simulated run reports the simulation message even when no script exists.
    if (syncStatusFacade.getSyncStatus() != null && syncStatusFacade.getSyncStatus().isSimulate())
    {
      syncStatusFacade.fail("Simulation is not supported yet", logger);
      return;
    }

    if (groovyCode == null)
    {
      syncStatusFacade.fail("No script available", logger);
      return;
    }

    // The script receives the sync function and status facade bundled in one SyncWrapper and
    // drives the whole sync itself.
    groovyCode.sync(new SyncWrapper(syncFunction, syncStatusFacade));
  }

  @Override
  @Nonnull
  protected FindUserResult findUser(@Nonnull final String identifier,
                                    @Nullable final MapStructuredData additionalData)
  {
    if (groovyCode == null)
    {
      return FindUserResult.failed(new NotImplementedException("No Groovy Code available"));
    }

    // A declared findUser(SyncSingleUserWrapper) takes precedence over findUser(String). The
    // wrapper built for it has an empty override map, no overriding primary attribute, and the
    // names of the configured attribute transformers.
    if (doesOverrideFindUserWithWrapperParameter())
    {
      final SyncSingleUserWrapper syncSingleUserWrapper = new SyncSingleUserWrapper(identifier, additionalData, Collections.emptyMap(), null, atlasUserAdapter, attributeTransformerMap.keySet());
      return groovyCode.findUser(syncSingleUserWrapper);
    }
    else
    {
      return groovyCode.findUser(identifier);
    }
  }

  @Override
  @Nonnull
  public SyncSingleUserResult syncSingleUser(@Nonnull final String identifier,
                                             @Nullable final MapStructuredData auxData,
                                             @Nullable final Map<String, Set<String>> attributesToOverride,
                                             @Nullable final String overridingPrimaryAttribute,
                                             final boolean simulate)
  {
    // Checks run in this order: simulation, missing script, then dispatch. The first two return
    // failure results without calling any script code.
    if (simulate)
    {
      return SyncSingleUserResult.createFailure("Simulation is not supported in Groovy Connector");
    }

    if (groovyCode == null)
    {
      return SyncSingleUserResult.createFailure("No Groovy Code available");
    }

    // Logs the script's runtime class name at warn level on every call.
    logger.warn("Groovy Code-class is: {}", groovyCode.getClass().getName());

    try
    {
      // When the script declares the deprecated three-argument method, that method wins even if
      // the wrapper variant also exists, and overridingPrimaryAttribute is not passed on.
      if (doesOverrideSyncSingleUserWithMapParameter())
      {
        logger.warn("Groovy Connector {} implements the deprecated SyncSingleUser() method and should be updated", getName());

        return groovyCode.syncSingleUser(identifier, auxData, attributesToOverride);
      }
      else
      {
        final SyncSingleUserWrapper wrapper = new SyncSingleUserWrapper(identifier, auxData, attributesToOverride, overridingPrimaryAttribute, atlasUserAdapter, attributeTransformerMap.keySet());

        return groovyCode.syncSingleUser(wrapper);
      }
    }
    catch (final Exception e)
    {
      // Any exception from the script becomes a failure result, so it never propagates to the
      // caller.
      logger.warn("Connector-Code failed", e);

      for (final StackTraceElement traceElement : e.getStackTrace())
      {
        if (traceElement.getClassName().equals("groovy.ConnectorCode"))
        {
          return SyncSingleUserResult.createFailure("Connector code failed in method " + traceElement.getMethodName() + " line " + traceElement.getLineNumber() + ": " + e.getMessage());
        }
      }

      // Used when no frame belongs to groovy.ConnectorCode, such as a failure inside a library the
      // script called; the exception itself is attached.
      return SyncSingleUserResult.createFailure("Connector-Code failed", e);
    }
  }

  /**
   * This method syncs a single user using the method implementation in the parent class,
   * bypassing any syncSingleUser implementation of the connector code.
   * So this will call super.syncSingleUser
   */
  @Nonnull
  public SyncSingleUserResult syncSingleUserInParent(@Nonnull final String identifier,
                                                     @Nullable final MapStructuredData additionalData,
                                                     @Nullable final Map<String, Set<String>> attributesToOverride,
                                                     @Nullable final String overridingPrimaryAttribute)
  {
    // The simulate flag is fixed to false, so this path never simulates.
    return super.syncSingleUser(identifier, additionalData, attributesToOverride, overridingPrimaryAttribute, false);
  }

  @Override
  @Nonnull
  public Class<GroovyConnectorConfiguration> getConfigurationClass()
  {
    return GroovyConnectorConfiguration.class;
  }

  @Override
  @Nonnull
  public String getTypeDisplayName()
  {
    return "Groovy Connector";
  }

  @Nonnull
  @Override
  public List<String> getConnectorAttributes()
  {
    return Collections.emptyList();
  }

  @Override
  public boolean isAllowCustomConnectorAttributes()
  {
    return true;
  }

  @Override
  public boolean isCanSync()
  {
    // Sync and sync-result generation are both reported as possible only when the script declares
    // sync(SyncWrapper).
    return doesOverrideSync();
  }

  @Override
  public boolean isCanGenerateSyncResult()
  {
    return doesOverrideSync();
  }

  @Override
  public boolean isCanSyncSingleUser()
  {
    // Single-user sync counts as supported as soon as the script declares any one of the four
    // findUser or syncSingleUser variants.
    return doesOverrideFindUserWithWrapperParameter()
           || doesOverrideFindUserWithStringParameter()
           || doesOverrideSyncSingleUser()
           || doesOverrideSyncSingleUserWithMapParameter();
  }

  @Override
  public boolean isAllowCustomAttributeMapping()
  {
    return true;
  }

  @Override
  public boolean isAllowGroupConfiguration()
  {
    return true;
  }

  @Override
  public boolean isCanCopyUsers()
  {
    return false;
  }

  @Override
  public boolean isAllowSelectingFindByAttribute()
  {
    return true;
  }

  @Override
  public boolean isCleanupConfigurable()
  {
    return true;
  }

  @Override
  public boolean isHasProvisioningSettings()
  {
    return true;
  }

  @Override
  public boolean isSelectableDirectory()
  {
    return true;
  }

  @Override
  public boolean isIncludeAllDirectories()
  {
    return true;
  }

  /**
   * getDeclaredMethod sees only methods declared by the script's own class, with exactly these
   * parameter types, so a method inherited from a superclass counts as not overridden.
   */
  private boolean doesOverrideSync()
  {
    if (groovyCode == null)
    {
      return false;
    }

    try
    {
      groovyCode.getClass().getDeclaredMethod("sync", SyncWrapper.class);

      return true;
    }
    catch (final NoSuchMethodException e)
    {
      return false;
    }
  }

  /**
   * Same declared-method rule as doesOverrideSync, checked for
   * syncSingleUser(SyncSingleUserWrapper).
   */
  public boolean doesOverrideSyncSingleUser()
  {
    if (groovyCode == null)
    {
      return false;
    }

    try
    {
      groovyCode.getClass().getDeclaredMethod("syncSingleUser", SyncSingleUserWrapper.class);

      return true;
    }
    catch (final NoSuchMethodException e)
    {
      return false;
    }
  }

  /**
   * Checks whether the code overrides the deprecated syncSingleUser(String identifier, Map additionalData, Map attributesToOverride);
   * code should implement the syncSingleUser(SyncSingleUserWrapper) method instead.
   */
  public boolean doesOverrideSyncSingleUserWithMapParameter()
  {
    if (groovyCode == null)
    {
      return false;
    }

    try
    {
      groovyCode.getClass().getDeclaredMethod("syncSingleUser", String.class, Map.class, Map.class);

      return true;
    }
    catch (final NoSuchMethodException e)
    {
      return false;
    }
  }

  /** Checks whether the code overrides findUser(String); findUser(SyncSingleUserWrapper syncSingleUserWrapper) is possible, too */
  public boolean doesOverrideFindUserWithStringParameter()
  {
    if (groovyCode == null)
    {
      return false;
    }

    try
    {
      groovyCode.getClass().getDeclaredMethod("findUser", String.class);

      return true;
    }
    catch (final NoSuchMethodException e)
    {
      return false;
    }
  }

  /**
   * Same declared-method rule; when this returns true, findUser calls the wrapper variant instead
   * of findUser(String).
   */
  public boolean doesOverrideFindUserWithWrapperParameter()
  {
    if (groovyCode == null)
    {
      return false;
    }

    try
    {
      groovyCode.getClass().getDeclaredMethod("findUser", SyncSingleUserWrapper.class);

      return true;
    }
    catch (final NoSuchMethodException e)
    {
      return false;
    }
  }
}
