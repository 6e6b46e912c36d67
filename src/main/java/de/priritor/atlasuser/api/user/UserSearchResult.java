package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.impl.AttributeNames;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The users a search found, in order. They are read again when iterated: an empty {@code Optional} stands for a
 * user that could not be read any more (e.g. deleted since the search).
 */
public final class UserSearchResult implements Iterable<Optional<AtlasUser>> {

    private static final Logger logger = LoggerFactory.getLogger(UserSearchResult.class);
    private static final List<String> CORE_ATTRIBUTES = List.of(AttributeNames.ID, AttributeNames.NAME,
            AttributeNames.FULLNAME, AttributeNames.EMAIL, AttributeNames.ACTIVE, AttributeNames.USER_KEY);

    /** Reads a found user: empty if it is not there any more. */
    @FunctionalInterface
    public interface Loader {
        @Nonnull
        Optional<AtlasUser> load(@Nonnull AtlasUserReference reference) throws AtlasUserOperationFailedException;
    }

    private final List<AtlasUserReference> references;
    private final Loader loader;
    private final boolean cancelled;

    public UserSearchResult(@Nonnull List<AtlasUserReference> references, @Nonnull Loader loader, boolean cancelled) {
        // Copied, so later changes to the caller's list do not change the result. A null reference
        // fails here.
        this.references = List.copyOf(references);
        this.loader = loader;
        this.cancelled = cancelled;
    }

    public int size() {
        return references.size();
    }

    /** Whether the search was cancelled; then it holds the users found until then. */
    public boolean isCancelled() {
        return cancelled;
    }

    /** The users from the 0-based start index on, at most count of them. */
    @Nonnull
    public List<Optional<AtlasUser>> retrievePage(int startIndex, int count) throws AtlasUserOperationFailedException {
        List<Optional<AtlasUser>> page = new ArrayList<>();
        // Start and count are clamped rather than rejected. With 10 users, start 8 and count 5
        // give the two users at 8 and 9. A negative start counts as 0.
        int from = Math.min(Math.max(startIndex, 0), references.size());
        for (AtlasUserReference reference : references.subList(from, from + Math.min(references.size() - from, Math.max(count, 0)))) {
            // Unlike iteration, a failed read here propagates and ends the page.
            page.add(loader.load(reference));
        }
        return page;
    }

    @Nonnull
    @Override
    public Iterator<Optional<AtlasUser>> iterator() {
        // Lazy: each user is loaded only when the iterator reaches it.
        return references.stream().map(this::loadOrEmpty).iterator();
    }

    /** The user's own fields (id, name, display name, e-mail, active, key) of each user that could be read. */
    @Nonnull
    public Iterator<Map<String, String>> coreAttributesIterator() {
        // Users that cannot be read are left out, so this may yield fewer maps than size(). Keys
        // follow the order of CORE_ATTRIBUTES, and an attribute the user lacks is omitted.
        return references.stream().map(this::loadOrEmpty).flatMap(Optional::stream).map(user -> {
            Map<String, String> core = new LinkedHashMap<>();
            CORE_ATTRIBUTES.forEach(key -> user.get(key).ifPresent(value -> core.put(key, value)));
            return core;
        }).iterator();
    }

    private Optional<AtlasUser> loadOrEmpty(AtlasUserReference reference) {
        try {
            // A loader returning null fails here rather than counting as not found.
            return Objects.requireNonNull(loader.load(reference));
        } catch (AtlasUserOperationFailedException e) {
            logger.warn("Reading the user {} failed: {}", reference, e.getMessage());
            return Optional.empty();
        }
    }
}
