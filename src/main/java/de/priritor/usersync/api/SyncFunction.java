package de.priritor.usersync.api;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.exception.AttributeNotUniqueException;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * What a connector's sync hands each user it reads to: {@link #accept(MapStructuredData)} syncs the user's attributes
 * into the connector's directory and records the result in the sync status. One instance serves one sync run.
 */
public interface SyncFunction extends Consumer<MapStructuredData> {

    /**
     * Syncs one user read from the external system.
     *
     * @param userAttributes the user's attributes as the connector read them
     * @throws de.priritor.usersync.api.exception.SyncCanceledException if the sync was cancelled
     */
    @Override
    void accept(@Nonnull MapStructuredData userAttributes);

    @Nonnull
    AtlasUserAdapter getAtlasUserAdapter();

    /**
     * Builds the index of the directory's users by the connector's lookup attribute; called once before the users.
     */
    void buildIndex() throws AtlasUserOperationFailedException, AttributeNotSearchableException, AttributeNotUniqueException;

    /**
     * @return the time this sync run started, in milliseconds since the epoch; users synced in this run are newer
     */
    long getTimestamp();

    LinchpinEventSender getLinchpinEventSender();
}
