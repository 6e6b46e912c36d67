/*
 * Stores each user result of a sync run as one AoSyncUserResult row holding the run id, the
 * operation name, a lower-cased search text and the whole result as JSON, and reads the results
 * back page by page. fetchResults builds one WHERE clause with its parameter list and uses it for
 * both the total count and the page query. It then turns the JSON rows back into SyncUserResult
 * objects carrying their row ids. The package-private deleteResults and countAll are called by
 * SyncStatusRepositoryAoImpl.
 */
package de.priritor.usersync.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.CollectionAndTotal;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.api.SyncUserResultRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;

/**
 * Keeps the user results of the sync runs in Active Objects ({@link AoSyncUserResult}), one row per user.
 */
@Named("syncUserResultRepository")
public class SyncUserResultRepositoryAoImpl implements SyncUserResultRepository {

    /**
     * The column that links a result row to its sync status; it is used by inserts, counts,
     * deletes and the WHERE builder.
     */
    private static final String CN_SYNC_STATUS_ID = "SYNC_STATUS_ID";

    private final ActiveObjects ao;

    @Inject
    public SyncUserResultRepositoryAoImpl(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public void storeSyncUserResult(@Nonnull SyncUserResult syncUserResult, int syncStatusId) {
        // The search text and the JSON are computed from the result before the row is written;
        // reading back uses only RESULT_JSON and the row id.
        ao.executeInTransaction(() -> ao.create(AoSyncUserResult.class,
                new DBParam(CN_SYNC_STATUS_ID, syncStatusId),
                new DBParam("OPERATION", syncUserResult.getOperation().name()),
                new DBParam("SEARCH_TEXT", searchText(syncUserResult)),
                new DBParam("RESULT_JSON", JSONUtil.asJson(syncUserResult))));
    }

    @Override
    public int countUserSyncResults(int syncStatusId) {
        return ao.executeInTransaction(() -> ao.count(AoSyncUserResult.class, Query.select().where(CN_SYNC_STATUS_ID + " = ?", syncStatusId)));
    }

    @Nonnull
    @Override
    public CollectionAndTotal<SyncUserResult> fetchResults(int syncStatusId, @Nullable List<AtlasUserResult.Operation> operations,
                                                           @Nullable String searchLowerCase, int offset, int limit) {
        return ao.executeInTransaction(() -> {
            final List<Object> parameters = new ArrayList<>();
            final String where = where(syncStatusId, operations, searchLowerCase, parameters);
            // The total is counted with the same WHERE and parameters but without limit and
            // offset, so a paging caller gets the full match count together with one page.
            final int total = ao.count(AoSyncUserResult.class, Query.select().where(where, parameters.toArray()));
            Query query = Query.select().where(where, parameters.toArray()).order("ID ASC");
            // A negative limit means no limit, and an offset of 0 or less starts at the first row.
            // Offset 50 with limit 25 returns rows 51 to 75 in id order.
            if (limit >= 0) {
                query = query.limit(limit);
            }
            if (offset > 0) {
                query = query.offset(offset);
            }
            return new CollectionAndTotal<>(toResults(ao.find(AoSyncUserResult.class, query)), total);
        });
    }

    @Nonnull
    @Override
    public CollectionAndTotal<SyncUserResult> fetchResults(int syncStatusId, @Nullable List<AtlasUserResult.Operation> operations, int start, int count) {
        // Any negative count is passed on as -1, which the method above reads as no limit; this
        // overload does no text search.
        return fetchResults(syncStatusId, operations, null, start, count < 0 ? -1 : count);
    }

    /** Deletes the results of a run; returns how many. */
    int deleteResults(int syncStatusId) {
        return ao.executeInTransaction(() -> ao.deleteWithSQL(AoSyncUserResult.class, CN_SYNC_STATUS_ID + " = ?", syncStatusId));
    }

    /** Counts the results of all runs. */
    int countAll() {
        return ao.executeInTransaction(() -> ao.count(AoSyncUserResult.class, Query.select()));
    }

    @Nonnull
    private static String where(int syncStatusId, @Nullable List<AtlasUserResult.Operation> operations, @Nullable String search,
                                @Nonnull List<Object> parameters) {
        // The run id is always the first condition and the first parameter. Later conditions are
        // appended with AND, and their values are added in the same order as their placeholders.
        final StringBuilder where = new StringBuilder(CN_SYNC_STATUS_ID + " = ?");
        parameters.add(syncStatusId);
        // Null or empty operations mean no filter. Two operations give "OPERATION IN (?, ?)" with
        // their enum names as parameters.
        if (operations != null && !operations.isEmpty()) {
            where.append(" AND OPERATION IN (");
            for (int i = 0; i < operations.size(); i++) {
                where.append(i == 0 ? "?" : ", ?");
                parameters.add(operations.get(i).name());
            }
            where.append(')');
        }
        if (search != null && !search.isEmpty()) {
            where.append(" AND SEARCH_TEXT LIKE ? ESCAPE '\\'");
            // Backslash, percent and underscore are escaped with a backslash, so the search
            // "50%_a" becomes the pattern "%50\%\_a%" and matches that literal text anywhere. The
            // lower-casing matches the stored SEARCH_TEXT, which is lower-cased too.
            parameters.add("%" + search.toLowerCase(Locale.ROOT).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
        }
        return where.toString();
    }

    @Nonnull
    private static List<SyncUserResult> toResults(@Nonnull AoSyncUserResult[] rows) {
        final List<SyncUserResult> results = new ArrayList<>(rows.length);
        for (AoSyncUserResult row : rows) {
            // Each row is restored from its JSON and given its row id, in the order ao.find
            // returned the rows.
            results.add(SyncUserResult.fromJsonAndId(row.getResultJson(), row.getID()));
        }
        return results;
    }

    @Nonnull
    private static String searchText(@Nonnull SyncUserResult result) {
        final StringBuilder text = new StringBuilder();
        final AtlasUserResult atlasUserResult = result.getAtlasUserResult();
        // The attribute values of the user before and after the sync, followed by the result
        // message, make up the searchable text.
        if (atlasUserResult != null) {
            appendValues(text, atlasUserResult.getInitialUser());
            appendValues(text, atlasUserResult.getResultingUser());
        }
        if (result.getMessage() != null) {
            text.append(result.getMessage());
        }
        // Lower-cased with the root locale, so matching does not depend on the server's default
        // locale.
        return text.toString().toLowerCase(Locale.ROOT);
    }

    private static void appendValues(@Nonnull StringBuilder text, @Nonnull Optional<AtlasUser> user) {
        // An absent user adds nothing; a present one adds its attribute values as JSON followed by
        // a newline.
        user.ifPresent(u -> text.append(JSONUtil.asJson(u.getAttributes().values())).append('\n'));
    }
}
