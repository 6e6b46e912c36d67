/*
 * Persists the IDs passed to add through ActiveObjects, one AoStoredResponseId row per ID with its
 * creation time, so that contains can later report whether an ID was already recorded. The store
 * is exported both as itself and as the ResponseIDStore service. contains and add share the same
 * blank check and truncation rule, so a long ID is looked up in the same shortened form it was
 * stored in. cleanup deletes rows by their CREATED timestamp. Database errors are logged and
 * turned into fallback results (false, nothing stored, a possibly empty list, -1) instead of being
 * thrown.
 */
package com.priritor.atlasplugins.samlsso.responseidstore;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.priritor.samlwrapper.api.ResponseIDStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import net.java.ao.DBParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ExportAsService({ActiveObjectsResponseIdStore.class, ResponseIDStore.class})
public class ActiveObjectsResponseIdStore implements ResponseIDStore {
    private static final Logger logger = LoggerFactory.getLogger(ActiveObjectsResponseIdStore.class);

    private final ActiveObjects activeObjects;
    // IDs longer than this are shortened to their first STRING_LENGTH - 1 characters. For example,
    // a 300-character ID is stored and looked up as its first 254 characters.
    public static final int STRING_LENGTH = 255;

    @Inject
    public ActiveObjectsResponseIdStore(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    public boolean contains(String id) {
        // Null or whitespace-only IDs count as not contained, and the database is not queried.
        if (id == null || id.trim().isEmpty()) {
            logger.error("ID is null or empty, returning false");
            return false;
        }
        String idForDatabase;
        // This must stay identical to the truncation in add, otherwise a long ID that was stored
        // would never be found again.
        if (id.length() > STRING_LENGTH) {
            idForDatabase = id.substring(0, STRING_LENGTH - 1);
            logger.warn("Truncating request id {} to {} because it exceeds {} characters", id, STRING_LENGTH, STRING_LENGTH);
        } else {
            idForDatabase = id;
        }
        try {
            // Looks the row up by its key; a missing row comes back as null, which means the ID is
            // not recorded.
            AoStoredResponseId result = activeObjects.get(AoStoredResponseId.class, idForDatabase);
            return result != null;
        } catch (Exception e) {
            // A failed lookup is reported as not contained rather than propagated to the caller.
            logger.error("Checking ActiveObjectsResponseIdStore for id {} failed, returning false", idForDatabase, e);
            return false;
        }
    }

    public void add(String id) {
        if (id == null || id.trim().isEmpty()) {
            logger.error("ID is null or empty, not adding it");
            return;
        }
        try {
            // CREATED is the insertion time in epoch milliseconds, and cleanup compares against
            // it.
            activeObjects.executeInTransaction(() -> {
                long created = new Date().getTime();
                String idForDatabase;
                if (id.length() > STRING_LENGTH) {
                    idForDatabase = id.substring(0, STRING_LENGTH - 1);
                    logger.warn("Truncating request id {} to {} because it exceeds {} characters", id, STRING_LENGTH, STRING_LENGTH);
                } else {
                    idForDatabase = id;
                }
                activeObjects.create(AoStoredResponseId.class, new DBParam("RESPONSEID", idForDatabase), new DBParam("CREATED", created));
                return null;
            });
        } catch (Exception e) {
            // Any failure, including a rejected insert, is only logged, so the caller cannot tell
            // that the ID was not stored.
            logger.error("Adding id {} to ActiveObjectsResponseIdStore failed", id, e);
        }
    }

    @Override
    public Collection<String> getIds() {
        List<String> ret = new ArrayList<>();
        try {
            // find without a query loads every stored row.
            AoStoredResponseId[] responseIds = activeObjects.find(AoStoredResponseId.class);
            for(AoStoredResponseId responseId : responseIds) {
                ret.add(responseId.getResponseId());
            }
        }
        catch (Exception e) {
            // If the failure happens mid-loop, the IDs collected so far are still returned.
            logger.error("Retrieving Ids from ActiveObjectsResponseIdStore failed, returning empty Collection", e);
        }
        return ret;
    }

    public int cleanup(long maxAgeInMilliseconds) {
        long now = new Date().getTime();
        // With now = 1,000,000 and a maximum age of 300,000, maxCreated is 700,000. A row created
        // at 699,999 is deleted and one created at 700,000 is kept, because the comparison is
        // strict.
        long maxCreated = now - maxAgeInMilliseconds;
        logger.debug("Max age is {} ms, now is {}, maxCreated is {}", maxAgeInMilliseconds, now, maxCreated);
        try {
            return activeObjects.executeInTransaction(() -> {
                int count = activeObjects.deleteWithSQL(AoStoredResponseId.class, "CREATED < ?", maxCreated);
                logger.debug("Deleted {} outdated response ids", count);
                return count;
            });
        } catch (Exception e) {
            logger.error("Cleaning up ActiveObjectsResponseIdStore failed", e);
            // -1 separates a failed cleanup from a successful one that deleted 0 rows.
            return -1;
        }
    }
}
