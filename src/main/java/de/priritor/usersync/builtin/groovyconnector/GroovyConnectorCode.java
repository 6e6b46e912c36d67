package de.priritor.usersync.builtin.groovyconnector;

import com.atlassian.sal.api.component.ComponentLocator;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncSingleUserResult;
import de.priritor.usersync.api.exception.NotImplementedException;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base class of a Groovy connector's script: the script is a class extending this one with a no-argument
 * constructor. The connector sets the public fields before it calls {@link #init()}. A script that overrides
 * {@link #sync(SyncWrapper)} can sync all users; one that overrides a {@code findUser} or {@code syncSingleUser}
 * method can sync single users.
 */
public abstract class GroovyConnectorCode
{
  /** A logger named after the script's class. */
  protected final Logger logger = LoggerFactory.getLogger(getClass());

  /** The connector running this code. */
  public GroovyConnector connector;
  /** Finds the host's components, e.g. {@code componentLocator.getComponent(UserManager)}. */
  public ComponentLocator componentLocator;
  /** The host's users, groups and directories. */
  public AtlasUserAdapter atlasUserAdapter;
  /** The User Sync connectors. */
  public ConnectorService connectorService;

  /** Called once after the fields are set; does nothing unless overridden. */
  public void init()
  {
  }

  /** Reads all users and hands each to {@link SyncWrapper#accept(Map)}; fails the sync unless overridden. */
  public void sync(@Nonnull final SyncWrapper syncWrapper)
  {
    syncWrapper.fail("The connector's script does not implement sync(SyncWrapper)");
  }

  /** Finds the user with the identifier; fails unless overridden. */
  @Nonnull
  public FindUserResult findUser(@Nonnull final String identifier)
  {
    return FindUserResult.failed(new NotImplementedException("The connector's script does not implement findUser"));
  }

  /** Finds the user the wrapper names; by default {@link #findUser(String)} with its identifier. */
  @Nonnull
  public FindUserResult findUser(@Nonnull final SyncSingleUserWrapper syncSingleUserWrapper)
  {
    return findUser(syncSingleUserWrapper.getIdentifier());
  }

  /** Syncs the user the wrapper names; by default as every connector does, with this code's {@code findUser}. */
  @Nonnull
  public SyncSingleUserResult syncSingleUser(@Nonnull final SyncSingleUserWrapper syncSingleUserWrapper)
  {
    return connector.syncSingleUserInParent(syncSingleUserWrapper.getIdentifier(), syncSingleUserWrapper.getAdditionalData(),
                                            syncSingleUserWrapper.getAttributesToOverride(), syncSingleUserWrapper.getOverridingPrimaryAttribute());
  }

  /**
   * Syncs the user with the identifier as every connector does.
   *
   * @deprecated override {@link #syncSingleUser(SyncSingleUserWrapper)} instead
   */
  @Deprecated
  @Nonnull
  public SyncSingleUserResult syncSingleUser(@Nonnull final String identifier,
                                             @Nullable final Map<String, ?> additionalData,
                                             @Nullable final Map<String, Set<String>> attributesToOverride)
  {
    return connector.syncSingleUserInParent(identifier, (MapStructuredData) StructuredData.create(additionalData), attributesToOverride, null);
  }
}
