/*
 * Syncs user attribute records one at a time through a connector, recording each outcome on a sync
 * status. The constructor fixes one timestamp and wraps the status in a SyncStatusFacadeImpl.
 * Every accept call passes that same timestamp, the status's simulate flag and the current
 * attribute index to the connector's syncUser. buildIndex fills the attribute index from the user
 * adapter for the connector's directory and find-by attribute, so accept calls made before it pass
 * a null index. Transformation and user lookup failures are handed to the facade as failures
 * rather than thrown.
 */
package de.priritor.usersync.impl;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.exception.AttributeNotUniqueException;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.impl.AttributeIndex;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.usersync.api.LinchpinEventSender;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.api.exception.UserFindFailedException;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.time.Duration;
import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Implementation of {@link SyncFunction} contains everything needed to run the UserSync.. */
public class SyncFunctionImpl implements SyncFunction
{
    private static final Logger logger = LoggerFactory.getLogger(SyncFunctionImpl.class);
    private final Connector<?> connector;
    private final AtlasUserAdapter atlasUserAdapter;
    private final SyncStatus syncStatus;
    private final SyncStatusFacade syncStatusFacade;
    @Nullable
    private AttributeIndex attributeIndex = null;
    private final long timestamp;
    private final LinchpinEventSender linchpinEventSender;

    public SyncFunctionImpl(Connector<?> connector,
                            AtlasUserAdapter atlasUserAdapter,
                            SyncStatus syncStatus,
                            LinchpinEventSender linchpinEventSender)
    {
        this.connector = connector;
        this.atlasUserAdapter = atlasUserAdapter;
        this.syncStatus = syncStatus;
        this.syncStatusFacade = new SyncStatusFacadeImpl(syncStatus);
        // Taken once so every user synced by this instance shares the same timestamp, which
        // getTimestamp also exposes.
        this.timestamp = System.currentTimeMillis();
        this.linchpinEventSender = linchpinEventSender;
    }

    /**
     * Synchronizes a single {@link MapStructuredData} as a user. The {@link MapStructuredData} will be used to compare it with the {@link MapStructuredData} of the
     * {@link #connector}.
     */
    @Override
    public void accept(@Nonnull MapStructuredData userAttributes)
    {
        // Cancellation is checked before each user, ahead of any connector work.
        syncStatusFacade.checkCancel();
        try
        {
            // Only the attributes, the index, the shared timestamp and the status's simulate flag
            // vary between calls; the other arguments are fixed.
            final SyncUserResult syncUserResult = this.connector.syncUser(userAttributes, null, attributeIndex, null, timestamp, false,
                    syncStatus.isSimulate());
            // Every result is recorded, successful or not; a failed result that carries a message
            // also logs that message as a warning.
            syncStatusFacade.add(syncUserResult);
            if (!syncUserResult.isSuccess())
            {
                if (syncUserResult.getMessage() != null)
                {
                    syncStatusFacade.add(syncUserResult.getMessage(), SyncStatusFacade.LogLevel.WARN, logger);
                }
            }
        } catch (TransformationFailedException e)
        {
            // The exception message is prefixed and passed to the facade, so neither exception
            // type leaves accept.
            syncStatusFacade.fail("Transformation failed: " + e.getMessage(), e, logger);
        } catch (UserFindFailedException e)
        {
            syncStatusFacade.fail("Loading user failed: " + e.getMessage(), e, logger);
        }
    }

    @Nonnull
    @Override
    public AtlasUserAdapter getAtlasUserAdapter()
    {
        return atlasUserAdapter;
    }

    @Override
    public void buildIndex() throws AtlasUserOperationFailedException, AttributeNotSearchableException, AttributeNotUniqueException
    {
        // Times the index build and records the elapsed milliseconds as a status message; if the
        // adapter throws, no message is added and the previous index stays in place.
        final Instant startTime = Instant.now();
        final ConnectorConfiguration configuration = this.connector.getConfiguration();
        attributeIndex = atlasUserAdapter.buildIndex(configuration.getDirectoryId(), configuration.getFindByAttributeName(), syncStatus);
        final Instant endTime = Instant.now();
        final long duration = Duration.between(startTime, endTime).toMillis();
        this.syncStatus.addMessage("Building index took " + duration + " milliseconds.");
    }

    @Override
    public long getTimestamp()
    {
        return timestamp;
    }

    @Override
    public LinchpinEventSender getLinchpinEventSender()
    {
        return linchpinEventSender;
    }
}
