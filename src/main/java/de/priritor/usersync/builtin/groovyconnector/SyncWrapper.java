package de.priritor.usersync.builtin.groovyconnector;

import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatusFacade;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What a connector script's {@link GroovyConnectorCode#sync(SyncWrapper)} gets: it hands each user it reads to
 * {@link #accept(Map)} and may check for cancellation, add messages or fail the sync.
 */
public class SyncWrapper
{
  private static final Logger logger = LoggerFactory.getLogger(SyncWrapper.class);

  private final SyncFunction syncFunction;
  private final SyncStatusFacade syncStatusFacade;

  public SyncWrapper(@Nonnull final SyncFunction syncFunction, @Nonnull final SyncStatusFacade syncStatusFacade)
  {
    this.syncFunction = syncFunction;
    this.syncStatusFacade = syncStatusFacade;
  }

  /**
   * Syncs one user into the connector's directory, e.g. {@code [id: "1", username: "jdoe", GROUPS: ["staff"]]}.
   * Values may be strings, numbers, lists or maps; the attribute mapping reads them as {@code con.<key>}.
   *
   * @throws de.priritor.usersync.api.exception.SyncCanceledException if the sync was cancelled
   */
  public void accept(@Nonnull final Map<String, ?> userAttributes)
  {
    syncStatusFacade.checkCancel();
    syncFunction.accept((MapStructuredData) StructuredData.create(userAttributes));
  }

  /** Ends the sync if it was cancelled (by throwing SyncCanceledException). */
  public void checkCancel()
  {
    syncStatusFacade.checkCancel();
  }

  /** Adds a message to the sync status and logs it. */
  public void addMessage(@Nullable final String message)
  {
    syncStatusFacade.add(message, SyncStatusFacade.LogLevel.INFO, logger);
  }

  /** Ends the sync as failed with the message. */
  public void fail(@Nullable final String message)
  {
    syncStatusFacade.fail(message, logger);
  }
}
