/*
 * Maps users of Crowd directories to and from AtlasUser attribute maps, and carries out reads,
 * searches, index builds and writes on them. Public operations resolve references through find and
 * turn Crowd users into attribute maps through toAtlasUser. Writes build a merged map with merge,
 * test it with differ and pass both maps to save, which calls write only for real changes.
 * Internal failures are thrown as the private Failure and become FAILED results at the public
 * boundary, while search, buildIndex and applyToAll throw the API's exceptions instead. The
 * simulateTimestamps map is the only state kept between calls: simulated writes record into it and
 * toAtlasUser reads it back.
 */
package de.priritor.atlasuser.impl.user;

import static de.priritor.atlasuser.impl.AttributeNames.ACTIVE;
import static de.priritor.atlasuser.impl.AttributeNames.EMAIL;
import static de.priritor.atlasuser.impl.AttributeNames.FULLNAME;
import static de.priritor.atlasuser.impl.AttributeNames.GROUPS;
import static de.priritor.atlasuser.impl.AttributeNames.GROUPS_TO_KEEP;
import static de.priritor.atlasuser.impl.AttributeNames.ID;
import static de.priritor.atlasuser.impl.AttributeNames.IS_ADMIN;
import static de.priritor.atlasuser.impl.AttributeNames.IS_SYSADMIN;
import static de.priritor.atlasuser.impl.AttributeNames.NAME;
import static de.priritor.atlasuser.impl.AttributeNames.SIMULATE_TIMESTAMP;
import static de.priritor.atlasuser.impl.AttributeNames.TIMESTAMP;
import static de.priritor.atlasuser.impl.AttributeNames.USER_KEY;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.CrowdException;
import com.atlassian.crowd.exception.DirectoryPermissionException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.exception.AttributeNotUniqueException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserFunction;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.AtlasUserResult.ErrorType;
import de.priritor.atlasuser.api.user.AtlasUserResult.Operation;
import de.priritor.atlasuser.api.user.AttributeFilter;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.AttributeIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link AtlasUserAdapter} over Crowd's {@link DirectoryManager}. A user's own fields, its direct groups and its
 * custom attributes are its attributes (see {@link de.priritor.atlasuser.impl.AttributeNames}); the admin flags come
 * from SAL. Attribute values match ignoring case.
 */
@Named("atlasUserAdapter")
public class CrowdApiAtlasUserAdapter implements AtlasUserAdapter {

    /**
     * The sets below steer writes and lookups: FIELDS go through the Crowd user template,
     * READ_ONLY keys are dropped from input by merge and add, and NOT_SEARCHABLE keys make find,
     * search and buildIndex refuse at once.
     */
    private static final Logger logger = LoggerFactory.getLogger(CrowdApiAtlasUserAdapter.class);
    /** Kept on the Crowd user itself, not as custom attributes. */
    private static final Set<String> FIELDS = Set.of(NAME, FULLNAME, EMAIL, ACTIVE, ID);
    /** Never written from a given user. */
    private static final Set<String> READ_ONLY = Set.of(USER_KEY, IS_ADMIN, IS_SYSADMIN, TIMESTAMP, SIMULATE_TIMESTAMP,
            GROUPS_TO_KEEP);
    /** Not stored with the user, so they cannot be searched for. */
    private static final Set<String> NOT_SEARCHABLE = Set.of(GROUPS, IS_ADMIN, IS_SYSADMIN, SIMULATE_TIMESTAMP);

    /**
     * Crowd does every read and write of users, groups and attributes. The directory adapter
     * answers existence, writability and the position order of directories. SAL supplies user keys
     * and admin flags.
     */
    private final DirectoryManager directoryManager;
    private final DirectoryAdapter directoryAdapter;
    private final UserManager userManager;
    /** Simulated timestamps by "directory id/user key": a simulation changes no directory. */
    private final Map<String, String> simulateTimestamps = new ConcurrentHashMap<>();

    @Inject
    public CrowdApiAtlasUserAdapter(@ComponentImport DirectoryManager directoryManager,
            DirectoryAdapter directoryAdapter, @ComponentImport UserManager userManager) {
        this.directoryManager = directoryManager;
        this.directoryAdapter = directoryAdapter;
        this.userManager = userManager;
    }

    @Nonnull
    @Override
    public AtlasUserResult readFirstUniqueUser(@Nonnull AtlasUserReference reference,
            @Nullable AttributeIndex attributeIndex, @Nullable Collection<String> knownAttributes) {
        // The builder carries the reference, so even a failed result names what was looked up.
        AtlasUserResultBuilder result = AtlasUserResult.builder(reference);
        try {
            // No directory is excluded; the index is consulted only when it covers the reference
            // (see find).
            UserWithAttributes found = find(reference, attributeIndex, null);
            if (found == null) {
                // Not finding is not thrown: find returns null, and the result gets NOT_FOUND with
                // a message.
                return result.errorType(ErrorType.NOT_FOUND).addMessage("No user with " + reference).build();
            }
            // A read changes nothing, so the same user is both the initial and the resulting user.
            AtlasUser user = toAtlasUser(found);
            return result.initialUser(user).resultingUser(user).build();
        } catch (Failure e) {
            // Every Failure from find or toAtlasUser, such as NOT_UNIQUE or a Crowd error, ends
            // here as a FAILED result instead of an exception.
            return e.addTo(result).build();
        }
    }

    @Nonnull
    @Override
    public UserSearchResult search(@Nonnull SearchFilter searchFilter, @Nonnull SortBy sortBy,
            @Nonnull CancelHandle cancelHandle)
            throws InvalidSearchFilterException, AtlasUserOperationFailedException, DirectoryNotFoundException {
        // Filters are checked before any directory is touched, so an unsearchable attribute such
        // as GROUPS fails at once, even for a missing directory.
        for (AttributeFilter filter : searchFilter.getAttributeFilters()) {
            if (NOT_SEARCHABLE.contains(filter.getAttributeName())) {
                throw new InvalidSearchFilterException("Users cannot be searched by " + filter.getAttributeName());
            }
        }
        // ANY_DIRECTORY expands to all directories; an unknown id yields an empty list, which is
        // reported as a missing directory.
        List<Long> directoryIds = directoryIds(searchFilter.getDirectoryId());
        if (directoryIds.isEmpty()) {
            throw new DirectoryNotFoundException("No directory " + searchFilter.getDirectoryId());
        }
        List<AtlasUser> found = new ArrayList<>();
        boolean cancelled = false;
        try {
            // Each user of each directory is read in full and filtered in memory, so the cost
            // grows with the size of the directories, not with the number of matches.
            for (long directoryId : directoryIds) {
                for (String name : usernames(directoryId)) {
                    // Cancelling only leaves the inner loop. Each remaining directory still lists
                    // its names but reads none, since the check is true again at its first name.
                    // The users found so far are kept and the result is marked cancelled.
                    if (cancelHandle.isCancelled()) {
                        cancelled = true;
                        break;
                    }
                    AtlasUser user = toAtlasUser(directoryManager.findUserWithAttributesByName(directoryId, name));
                    // A user must match every filter; with no filters every user is found.
                    if (searchFilter.getAttributeFilters().stream().allMatch(filter -> filter.matches(user))) {
                        found.add(user);
                    }
                }
            }
        } catch (CrowdException | Failure e) {
            throw new AtlasUserOperationFailedException("Searching users failed: " + e.getMessage(), e);
        }
        // Sorting happens before the users are reduced to references, because the comparator needs
        // their attributes.
        found.sort(sortBy.comparator());
        // Only name references are kept. The result reads each user again through load when it is
        // iterated or paged, so it shows later changes or deletions.
        return new UserSearchResult(found.stream().map(AtlasUser::getReference).collect(Collectors.toList()),
                this::load, cancelled);
    }

    @Nonnull
    @Override
    public AttributeIndex buildIndex(long directoryId, @Nonnull String attributeName, @Nonnull CancelHandle cancelHandle)
            throws AtlasUserOperationFailedException, AttributeNotSearchableException, AttributeNotUniqueException {
        // As in search, attributes not stored with the user cannot be indexed.
        if (NOT_SEARCHABLE.contains(attributeName)) {
            throw new AttributeNotSearchableException("Users cannot be indexed by " + attributeName);
        }
        // The directory is not checked here; a missing one surfaces as a Crowd error while its
        // users are listed.
        AttributeIndex index = new AttributeIndex(directoryId, attributeName);
        try {
            for (String name : usernames(directoryId)) {
                // Cancelling returns the index built so far, with nothing to mark it as partial.
                if (cancelHandle.isCancelled()) {
                    break;
                }
                UserWithAttributes user = directoryManager.findUserWithAttributesByName(directoryId, name);
                // Each value of a multi-valued attribute is indexed on its own, lower-cased by the
                // index.
                for (String value : valuesOf(user, attributeName)) {
                    String other = index.put(value, user.getName());
                    // The previous owner of the value is compared ignoring case. So one user
                    // holding both "X@y" and "x@y" passes, while alice and bob both holding "x@y"
                    // abort the whole build with AttributeNotUniqueException.
                    if (other != null && !other.equalsIgnoreCase(user.getName())) {
                        throw new AttributeNotUniqueException("Users " + other + " and " + user.getName()
                                + " of directory " + directoryId + " have the same " + attributeName + " " + value);
                    }
                }
            }
        } catch (CrowdException e) {
            throw new AtlasUserOperationFailedException("Indexing users of directory " + directoryId + " failed: "
                    + e.getMessage(), e);
        }
        return index;
    }

    @Nonnull
    @Override
    public AtlasUserResult createOrUpdate(@Nonnull AtlasUser atlasUser, @Nonnull CopyBehaviour copyBehaviour,
            long timestamp, @Nullable AttributeIndex attributeIndex, @Nullable Collection<String> knownAttributes,
            boolean simulate) {
        AtlasUserReference reference = atlasUser.getReference();
        AtlasUserResultBuilder result = AtlasUserResult.builder(reference).inputUser(atlasUser);
        // The reference's directory is both where the user is looked up and where a new user is
        // created.
        long directoryId = reference.getDirectoryId();
        try {
            // Checked before any lookup, and reported as VALIDATION_FAILED in the result rather
            // than thrown.
            if (!directoryAdapter.exists(directoryId)) {
                throw new Failure(ErrorType.VALIDATION_FAILED, "No directory " + directoryId + " to create the user in");
            }
            // A user that already matches the reference in the target directory is updated in
            // place.
            UserWithAttributes existing = find(reference, attributeIndex, null);
            AtlasUser resulting;
            if (existing != null) {
                resulting = updateExisting(existing, atlasUser, timestamp, simulate, result);
            } else {
                // Otherwise the same attribute value is looked up in every other directory, by
                // position, to find a user to copy or move. A NOT_UNIQUE there fails the whole
                // write, and null means a brand-new user.
                UserWithAttributes source = find(AtlasUserReference.create(reference.getAttributeName(),
                        reference.getAttributeValue(), AtlasUserReference.ANY_DIRECTORY), null, directoryId);
                resulting = add(source, copyBehaviour, atlasUser, directoryId, timestamp, simulate, result);
            }
            // Only a real write feeds the index, and only when the index covers this directory and
            // attribute, so later calls with the same index find the user without scanning. A
            // simulation leaves the index as it is, so it keeps mirroring the directory.
            if (!simulate && attributeIndex != null && attributeIndex.covers(reference)) {
                resulting.getAttributeValues(reference.getAttributeName())
                        .forEach(value -> attributeIndex.put(value, Objects.requireNonNull(resulting.getName())));
            }
            // The operation (ADDED, UPDATED or NOT_MODIFIED) was already set on the builder by
            // updateExisting or add.
            return result.resultingUser(resulting).build();
        } catch (Failure e) {
            return e.addTo(result).build();
        }
    }

    @Nonnull
    @Override
    public AtlasUserResult update(@Nonnull AtlasUser atlasUser, long timestamp,
            @Nullable Collection<String> knownAttributes, boolean simulate) {
        AtlasUserResultBuilder result = AtlasUserResult.builder(atlasUser.getReference()).inputUser(atlasUser);
        try {
            // Unlike createOrUpdate, there is no directory check and no copy: the reference alone
            // decides, and a missing user gives NOT_FOUND.
            UserWithAttributes existing = find(atlasUser.getReference(), null, null);
            if (existing == null) {
                return result.errorType(ErrorType.NOT_FOUND).addMessage("No user with " + atlasUser.getReference()).build();
            }
            return result.resultingUser(updateExisting(existing, atlasUser, timestamp, simulate, result)).build();
        } catch (Failure e) {
            return e.addTo(result).build();
        }
    }

    @Nonnull
    @Override
    public AtlasUserResult delete(@Nonnull AtlasUserReference reference, boolean simulate) {
        AtlasUserResultBuilder result = AtlasUserResult.builder(reference);
        try {
            UserWithAttributes existing = find(reference, null, null);
            if (existing == null) {
                return result.errorType(ErrorType.NOT_FOUND).addMessage("No user with " + reference).build();
            }
            // The user's own directory is used, which matters when the reference said
            // ANY_DIRECTORY.
            long directoryId = existing.getDirectoryId();
            // Set before the writability check, so a refused delete still reports which user it
            // was about.
            result.initialUser(toAtlasUser(existing));
            checkWritable(directoryId);
            // A simulation stops after the checks and still reports DELETED, as a simulated write
            // reports what it would have done.
            if (!simulate) {
                crowd(() -> directoryManager.removeUser(directoryId, existing.getName()));
                // The simulated timestamp goes with the user, so a later user of the same name
                // does not inherit it.
                simulateTimestamps.remove(key(directoryId, existing.getName()));
                logger.debug("Deleted user {} of directory {}", existing.getName(), directoryId);
            }
            return result.operation(Operation.DELETED).build();
        } catch (Failure e) {
            return e.addTo(result).build();
        }
    }

    @Override
    public void applyToAll(long directoryId, @Nonnull AtlasUserFunction function,
            @Nonnull AtlasUserStatusObject statusObject, @Nullable Collection<String> knownAttributes, boolean simulate)
            throws DirectoryNotFoundException, AtlasUserOperationFailedException {
        // An unknown directory is thrown as an exception, not reported per user.
        if (!directoryAdapter.exists(directoryId)) {
            throw new DirectoryNotFoundException("No directory " + directoryId);
        }
        List<String> names;
        try {
            // Names are listed once, up front. Users added afterwards are not visited; users
            // removed meanwhile are skipped below, because load finds nothing.
            names = usernames(directoryId);
        } catch (CrowdException e) {
            throw new AtlasUserOperationFailedException("Reading the users of directory " + directoryId + " failed", e);
        }
        for (String name : names) {
            // Cancellation is checked before each user and ends the run quietly; results already
            // added to the status object stay.
            if (statusObject.isCancelled()) {
                logger.info("Applying a function to the users of directory {} was cancelled", directoryId);
                return;
            }
            // Each user is read again by name in this directory. A read failure other than
            // not-found is thrown by load and ends the whole run.
            Optional<AtlasUser> user = load(AtlasUserReference.create(NAME, name, directoryId));
            if (user.isPresent()) {
                try {
                    // The returned Optional is not used here; the function adds its own results to
                    // the status object.
                    function.apply(user.get(), statusObject, simulate);
                } catch (RuntimeException e) {
                    logger.warn("Applying a function to user {} failed", name, e);
                    statusObject.add(AtlasUserResult.builder(user.get().getReference()).initialUser(user.get())
                            .errorType(ErrorType.OPERATION_FAILED).addMessage(e.toString()).build());
                }
            }
        }
    }

    // writes

    /** Sets the given attributes on the existing user; the resulting user. */
    private AtlasUser updateExisting(UserWithAttributes existing, AtlasUser input, long timestamp, boolean simulate,
            AtlasUserResultBuilder result) throws Failure {
        // The current state is both the initial user of the result and the base the input is
        // merged onto.
        AtlasUser initial = toAtlasUser(existing);
        result.initialUser(initial);
        Map<String, Set<String>> after = merge(initial.getAttributes(), input);
        // Decides between UPDATED and NOT_MODIFIED. A NOT_MODIFIED user is still passed to save,
        // so its timestamp is written.
        boolean changed = differ(initial.getAttributes(), after);
        result.operation(changed ? Operation.UPDATED : Operation.NOT_MODIFIED);
        // Passing the existing name makes save update the user rather than create one.
        return save(existing.getDirectoryId(), existing.getName(), initial.getAttributes(), after, changed, timestamp,
                simulate);
    }

    /** Adds the user to the directory: a copy (or move) of the source user with the input on top, else new. */
    private AtlasUser add(@Nullable UserWithAttributes source, CopyBehaviour copyBehaviour, AtlasUser input,
            long directoryId, long timestamp, boolean simulate, AtlasUserResultBuilder result) throws Failure {
        // Starts from the source user's attributes if there is a source, otherwise from nothing.
        Map<String, Set<String>> base = new LinkedHashMap<>();
        if (source != null) {
            AtlasUser sourceUser = toAtlasUser(source);
            result.initialUser(sourceUser);
            sourceUser.getAttributes().forEach((key, values) -> {
                // The source's external id is not copied, so the added user has none unless the
                // input gives one. Read-only values are dropped because they are not written from
                // a given user.
                if (!READ_ONLY.contains(key) && !key.equals(ID)) {
                    base.put(key, values);
                }
            });
            // For a move the source directory must be writable. This is checked before anything is
            // created, so a read-only source fails before the new user exists.
            if (copyBehaviour == CopyBehaviour.MOVE) {
                checkWritable(source.getDirectoryId());
            }
            result.addMessage((copyBehaviour == CopyBehaviour.MOVE ? "Moved" : "Copied") + " from directory "
                    + source.getDirectoryId());
        }
        AtlasUserReference reference = input.getReference();
        // The reference value is seeded so that a user looked up by, say, EMAIL "a@b" and created
        // new carries that e-mail even when the input leaves it out; input values still win in
        // merge.
        if (!READ_ONLY.contains(reference.getAttributeName())) {
            base.putIfAbsent(reference.getAttributeName(), Set.of(reference.getAttributeValue()));
        }
        // New users are active unless the source or the input says otherwise.
        base.putIfAbsent(ACTIVE, Set.of("true"));
        // With an empty before map and changed set to true, save checks writability, creates the
        // user and writes every attribute.
        AtlasUser added = save(directoryId, null, Map.of(), merge(base, input), true, timestamp, simulate);
        // The source is removed only after the copy was written, and never in a simulation.
        if (source != null && copyBehaviour == CopyBehaviour.MOVE && !simulate) {
            crowd(() -> directoryManager.removeUser(source.getDirectoryId(), source.getName()));
        }
        result.operation(Operation.ADDED);
        return added;
    }

    /** The given attributes on top of the user's; groups matching {@code ATTR_GROUPS_TO_KEEP} stay. */
    private static Map<String, Set<String>> merge(Map<String, Set<String>> before, AtlasUser input) {
        // Keys the input does not mention keep their current values.
        Map<String, Set<String>> after = new LinkedHashMap<>(before);
        input.getAttributes().forEach((key, values) -> {
            // Read-only keys are ignored, and empty values cannot remove the name, the active flag
            // or the external id; for any other key an empty set removes the attribute.
            if (READ_ONLY.contains(key) || values.isEmpty() && (key.equals(NAME) || key.equals(ACTIVE) || key.equals(ID))) {
                return;
            }
            // GROUPS replaces the user's groups, then adds back every earlier group whose name
            // fully matches one of the GROUPS_TO_KEEP expressions. Example: before {jira-users,
            // admins}, input {devs}, keep "jira-.*" gives {devs, jira-users}, so the user leaves
            // admins.
            if (key.equals(GROUPS)) {
                // The case-insensitive set makes "Devs" and "devs" count once.
                Set<String> groups = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                groups.addAll(values);
                Set<String> keep = input.getAttributeValues(GROUPS_TO_KEEP);
                before.getOrDefault(GROUPS, Set.of()).stream()
                        .filter(group -> keep.stream().anyMatch(group::matches)).forEach(groups::add);
                after.put(GROUPS, groups);
            } else if (values.isEmpty()) {
                after.remove(key);
            } else {
                // Only the first active value is kept, lower-cased, so "TRUE" becomes "true" and
                // passes the check in save.
                after.put(key, key.equals(ACTIVE) ? Set.of(values.iterator().next().toLowerCase(Locale.ROOT)) : values);
            }
        });
        return after;
    }

    /**
     * Compares over the union of keys; a missing key counts as an empty set.
     */
    private static boolean differ(Map<String, Set<String>> before, Map<String, Set<String>> after) {
        Set<String> keys = new HashSet<>(before.keySet());
        keys.addAll(after.keySet());
        // Only groups are compared ignoring case: groups {Devs} and {devs} are equal, but EMAIL
        // "A@b" and "a@b" differ.
        return keys.stream().anyMatch(key -> !lowerCase(before.get(key), key.equals(GROUPS))
                .equals(lowerCase(after.get(key), key.equals(GROUPS))));
    }

    /**
     * Copying into a HashSet makes equality plain string equality, even when a value set is a
     * case-insensitive TreeSet.
     */
    private static Set<String> lowerCase(@Nullable Set<String> values, boolean ignoreCase) {
        Set<String> set = values == null ? Set.of() : values;
        return ignoreCase ? set.stream().map(value -> value.toLowerCase(Locale.ROOT)).collect(Collectors.toSet())
                : new HashSet<>(set);
    }

    /**
     * Writes the changes from before to after (a new user if there is no existing name) and stamps the user; a
     * simulation writes nothing and returns the user it would have written.
     */
    private AtlasUser save(long directoryId, @Nullable String existingName, Map<String, Set<String>> before,
            Map<String, Set<String>> after, boolean changed, long timestamp, boolean simulate) throws Failure {
        // Validation comes first, so a user without a usable name, or with an active value other
        // than "true" or "false", fails as VALIDATION_FAILED even in a simulation and before any
        // writability check.
        String name = first(after, NAME);
        if (name == null || name.trim().isEmpty()) {
            throw new Failure(ErrorType.VALIDATION_FAILED, "The user has no " + NAME);
        }
        String active = first(after, ACTIVE);
        if (!"true".equals(active) && !"false".equals(active)) {
            throw new Failure(ErrorType.VALIDATION_FAILED, ACTIVE + " must be true or false, not " + active);
        }
        // Writability is checked only for real changes, so an unchanged user of a read-only
        // directory still succeeds as NOT_MODIFIED.
        if (changed) {
            checkWritable(directoryId);
        }
        if (simulate) {
            // The simulated user is built from the merged map without asking Crowd: the key is
            // taken as the lower-cased name, and the display name falls back to the name, as in
            // write.
            Map<String, Set<String>> simulated = new LinkedHashMap<>(after);
            simulated.put(USER_KEY, Set.of(name.toLowerCase(Locale.ROOT)));
            simulated.putIfAbsent(FULLNAME, Set.of(name));
            simulated.put(SIMULATE_TIMESTAMP, Set.of(String.valueOf(timestamp)));
            // Only existing users get their simulated timestamp remembered, under their current
            // name; a simulated new user has no Crowd entry for toAtlasUser to attach it to.
            if (existingName != null) {
                simulateTimestamps.put(key(directoryId, existingName), String.valueOf(timestamp));
            }
            return new AtlasUser(AtlasUserReference.create(NAME, name, directoryId), simulated);
        }
        if (changed) {
            // write runs through crowd, so a Crowd error becomes an OPERATION_FAILED Failure.
            crowd(() -> write(directoryId, existingName, before, after));
        }
        try {
            // The timestamp is stored on every real save, changed or not, under the possibly new
            // name.
            directoryManager.storeUserAttributes(directoryId, name, Map.of(TIMESTAMP, Set.of(String.valueOf(timestamp))));
        } catch (DirectoryPermissionException e) {
            logger.debug("Directory {} keeps no timestamp: {}", directoryId, e.getMessage());
        } catch (CrowdException e) {
            throw new Failure(ErrorType.OPERATION_FAILED, e.getMessage());
        }
        // The user is read back, so the result shows what Crowd actually stored, including its key
        // and groups.
        return toAtlasUser(crowd(() -> directoryManager.findUserWithAttributesByName(directoryId, name)));
    }

    private Void write(long directoryId, @Nullable String existingName, Map<String, Set<String>> before,
            Map<String, Set<String>> after) throws CrowdException {
        String name = first(after, NAME);
        // The template always carries every field: the display name falls back to the name and the
        // e-mail to the empty string.
        UserTemplate template = new UserTemplate(name, directoryId);
        template.setDisplayName(Optional.ofNullable(first(after, FULLNAME)).orElse(name));
        template.setEmailAddress(Optional.ofNullable(first(after, EMAIL)).orElse(""));
        template.setActive(Boolean.parseBoolean(first(after, ACTIVE)));
        template.setExternalId(first(after, ID));
        if (existingName == null) {
            // A new user gets a random password from UUID.randomUUID.
            directoryManager.addUser(directoryId, template, PasswordCredential.unencrypted(UUID.randomUUID().toString()));
        } else {
            if (!existingName.equals(name)) {
                // The rename comes first, so the later calls, which all use the new name, address
                // the renamed user.
                directoryManager.renameUser(directoryId, existingName, name);
                // Simulated timestamps are keyed by name, so the entry under the old name is
                // dropped.
                simulateTimestamps.remove(key(directoryId, existingName));
            }
            // Fields are compared exactly, case included, and the whole template is written only
            // when one of them differs.
            if (FIELDS.stream().anyMatch(field -> !Objects.equals(before.get(field), after.get(field)))) {
                directoryManager.updateUser(directoryId, template);
            }
        }
        // Group membership is compared in lower case on both sides, so a change in a group name's
        // case neither adds nor removes a membership.
        Set<String> groupsBefore = lowerCase(before.get(GROUPS), true);
        Set<String> groupsAfter = lowerCase(after.get(GROUPS), true);
        for (String group : after.getOrDefault(GROUPS, Set.of())) {
            if (!groupsBefore.contains(group.toLowerCase(Locale.ROOT))) {
                try {
                    // The group is created when needed; InvalidGroupException is taken to mean the
                    // group already exists, and the membership is added anyway.
                    directoryManager.addGroup(directoryId, new GroupTemplate(group, directoryId));
                } catch (InvalidGroupException exists) {
                    logger.trace("Group {} exists", group);
                }
                directoryManager.addUserToGroup(directoryId, name, group);
            }
        }
        for (String group : before.getOrDefault(GROUPS, Set.of())) {
            if (!groupsAfter.contains(group.toLowerCase(Locale.ROOT))) {
                directoryManager.removeUserFromGroup(directoryId, name, group);
            }
        }
        // Changed custom attributes go to Crowd in one call, and removed ones are deleted one by
        // one afterwards. For a new user before is empty, so every custom attribute is stored.
        Map<String, Set<String>> changedAttributes = new LinkedHashMap<>();
        after.forEach((key, values) -> {
            if (isCustom(key) && !values.equals(before.get(key))) {
                changedAttributes.put(key, values);
            }
        });
        if (!changedAttributes.isEmpty()) {
            directoryManager.storeUserAttributes(directoryId, name, changedAttributes);
        }
        for (String key : before.keySet()) {
            if (isCustom(key) && !after.containsKey(key)) {
                directoryManager.removeUserAttributes(directoryId, name, key);
            }
        }
        // Returns null only so that write fits CrowdCall and its exceptions go through crowd.
        return null;
    }

    /**
     * Custom attributes are all keys that are neither fields, read-only keys nor the group list;
     * only these are stored as Crowd attributes.
     */
    private static boolean isCustom(String key) {
        return !FIELDS.contains(key) && !READ_ONLY.contains(key) && !key.equals(GROUPS);
    }

    private void checkWritable(long directoryId) throws Failure {
        // A read-only directory fails the operation as OPERATION_FAILED.
        if (!directoryAdapter.isWritable(directoryId)) {
            throw new Failure(ErrorType.OPERATION_FAILED, "Directory " + directoryId + " is read-only");
        }
    }

    // reads

    /**
     * The user the reference finds, or null. The first directory (by position) holding a match decides; two
     * matches there are an error. The excluded directory is skipped.
     */
    @Nullable
    private UserWithAttributes find(AtlasUserReference reference, @Nullable AttributeIndex index,
            @Nullable Long excludedDirectoryId) throws Failure {
        String attribute = reference.getAttributeName();
        // Attributes not stored with the user fail as VALIDATION_FAILED.
        if (NOT_SEARCHABLE.contains(attribute)) {
            throw new Failure(ErrorType.VALIDATION_FAILED, "Users cannot be found by " + attribute);
        }
        List<Long> directoryIds = directoryIds(reference.getDirectoryId());
        if (directoryIds.isEmpty()) {
            throw new Failure(ErrorType.OPERATION_FAILED, "No directory " + reference.getDirectoryId());
        }
        // Directories are tried in the adapter's order, and the first one with exactly one match
        // wins; later directories are not looked at.
        for (long directoryId : directoryIds) {
            if (excludedDirectoryId != null && directoryId == excludedDirectoryId) {
                continue;
            }
            List<String> names = new ArrayList<>();
            // A name reference or a covering index gives at most one candidate without a scan. An
            // index that lacks the value yields no candidate, and the next directory is tried
            // without scanning this one.
            if (attribute.equals(NAME) || index != null && index.covers(reference)) {
                String name = attribute.equals(NAME) ? reference.getAttributeValue()
                        : index.getUsername(reference.getAttributeValue());
                if (name != null) {
                    names.add(name);
                }
            } else {
                // Otherwise every user of the directory is read and matched ignoring case; for
                // example, EMAIL "Bob@x" finds a user who stores "bob@x".
                for (String name : crowd(() -> usernames(directoryId))) {
                    UserWithAttributes user = crowd(() -> directoryManager.findUserWithAttributesByName(directoryId, name));
                    if (valuesOf(user, attribute).stream().anyMatch(reference.getAttributeValue()::equalsIgnoreCase)) {
                        names.add(name);
                    }
                }
            }
            // Two matches in one directory end the lookup at once, even if a later directory holds
            // a single match.
            if (names.size() > 1) {
                throw new Failure(ErrorType.NOT_UNIQUE, "Users " + names + " of directory " + directoryId
                        + " match " + reference);
            }
            if (names.size() == 1) {
                try {
                    // A candidate from a name or an index may not exist, for example because an
                    // index entry is stale; then the next directory is tried.
                    return directoryManager.findUserWithAttributesByName(directoryId, names.get(0));
                } catch (UserNotFoundException e) {
                    logger.trace("No user {} in directory {}", names.get(0), directoryId);
                } catch (CrowdException e) {
                    throw new Failure(ErrorType.OPERATION_FAILED, e.getMessage());
                }
            }
        }
        return null;
    }

    private Optional<AtlasUser> load(AtlasUserReference reference) throws AtlasUserOperationFailedException {
        AtlasUserResult read = readFirstUniqueUser(reference);
        // A not-found read becomes an empty Optional rather than an exception, so a user gone
        // since a search shows up as empty. Other failures are thrown with their messages joined
        // by " / ".
        if (read.getOperation() == Operation.FAILED && !read.isNotFound()) {
            throw new AtlasUserOperationFailedException(String.join(" / ", read.getMessages().orElse(List.of())));
        }
        return read.getResultingUser();
    }

    /** The directory's id, or all directory ids by position for {@link AtlasUserReference#ANY_DIRECTORY}. */
    private List<Long> directoryIds(long directoryId) {
        // A concrete id must exist; otherwise the empty list tells callers there is no such
        // directory.
        if (directoryId != AtlasUserReference.ANY_DIRECTORY) {
            return directoryAdapter.exists(directoryId) ? List.of(directoryId) : List.of();
        }
        return directoryAdapter.getDirectories().stream().map(AtlasUserDirectory::getId).collect(Collectors.toList());
    }

    /**
     * All user names of the directory, with no limit on the result count.
     */
    private List<String> usernames(long directoryId) throws CrowdException {
        return directoryManager.searchUsers(directoryId, QueryBuilder.queryFor(String.class, EntityDescriptor.user())
                .returningAtMost(EntityQuery.ALL_RESULTS));
    }

    /** The stored values of the attribute (a field, the key or a custom attribute). */
    private Set<String> valuesOf(UserWithAttributes user, String attribute) {
        String value;
        switch (attribute) {
            case NAME:
                value = user.getName();
                break;
            case FULLNAME:
                value = user.getDisplayName();
                break;
            case EMAIL:
                value = user.getEmailAddress();
                break;
            case ACTIVE:
                value = String.valueOf(user.isActive());
                break;
            case ID:
                value = user.getExternalId();
                break;
            case USER_KEY:
                // USER_KEY comes from SAL's profile for the name, not from Crowd; without a
                // profile there is no key.
                UserProfile profile = userManager.getUserProfile(user.getName());
                value = profile == null ? null : profile.getUserKey().getStringValue();
                break;
            default:
                // Custom attributes may have several values; an attribute without values gives an
                // empty set.
                return Optional.ofNullable(user.getValues(attribute)).orElse(Set.of());
        }
        // An empty string counts as no value, so it neither matches in find nor appears in
        // toAtlasUser.
        return value == null || value.isEmpty() ? Set.of() : Set.of(value);
    }

    private AtlasUser toAtlasUser(UserWithAttributes user) throws Failure {
        long directoryId = user.getDirectoryId();
        Map<String, Set<String>> attributes = new LinkedHashMap<>();
        // Fields without a value are left out of the map rather than stored as empty sets.
        for (String field : List.of(NAME, FULLNAME, EMAIL, ACTIVE, ID, USER_KEY)) {
            Set<String> values = valuesOf(user, field);
            if (!values.isEmpty()) {
                attributes.put(field, values);
            }
        }
        // Only direct group names, sorted ignoring case; GROUPS is present even when empty.
        Set<String> groups = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        groups.addAll(crowd(() -> directoryManager.searchDirectGroupRelationships(directoryId,
                QueryBuilder.queryFor(String.class, EntityDescriptor.group()).parentsOf(EntityDescriptor.user())
                        .withName(user.getName()).returningAtMost(EntityQuery.ALL_RESULTS))));
        attributes.put(GROUPS, groups);
        // Admin flags are looked up by the SAL key and set only when true, so an absent flag means
        // false.
        UserKey userKey = attributes.containsKey(USER_KEY) ? new UserKey(first(attributes, USER_KEY)) : null;
        if (userManager.isAdmin(userKey)) {
            attributes.put(IS_ADMIN, Set.of("true"));
        }
        if (userManager.isSystemAdmin(userKey)) {
            attributes.put(IS_SYSADMIN, Set.of("true"));
        }
        // Custom attributes are added after the fields in sorted key order, which keeps the map's
        // order stable between reads.
        new TreeSet<>(user.getKeys()).forEach(key -> attributes.put(key, user.getValues(key)));
        // A simulated write leaves no trace in Crowd, so its timestamp comes from memory.
        String simulated = simulateTimestamps.get(key(directoryId, user.getName()));
        if (simulated != null) {
            attributes.put(SIMULATE_TIMESTAMP, Set.of(simulated));
        }
        // Every user read here is referenced by its name in its own directory, the form that
        // search and load rely on.
        return new AtlasUser(AtlasUserReference.create(NAME, user.getName(), directoryId), attributes);
    }

    @Nullable
    private static String first(Map<String, Set<String>> attributes, String key) {
        // The first value the set yields, or null when the key is absent or has no values.
        return attributes.getOrDefault(key, Set.of()).stream().findFirst().orElse(null);
    }

    private static String key(long directoryId, String username) {
        // The lower-cased name makes "Alice" and "alice" share an entry: directory 1 and "Alice"
        // give "1/alice".
        return directoryId + "/" + username.toLowerCase(Locale.ROOT);
    }

    private interface CrowdCall<T> {
        T call() throws CrowdException;
    }

    private interface CrowdRun {
        void run() throws CrowdException;
    }

    /**
     * Wraps a Crowd call so that its CrowdException becomes an OPERATION_FAILED Failure carrying
     * the Crowd message.
     */
    private static <T> T crowd(CrowdCall<T> call) throws Failure {
        try {
            return call.call();
        } catch (CrowdException e) {
            throw new Failure(ErrorType.OPERATION_FAILED, e.getMessage());
        }
    }

    /**
     * The void variant delegates by returning null.
     */
    private static void crowd(CrowdRun run) throws Failure {
        crowd(() -> {
            run.run();
            return null;
        });
    }

    /** A failed read or write, turned into a FAILED result. */
    private static final class Failure extends Exception {
        /**
         * The error type goes with the message into the FAILED result.
         */
        private final ErrorType errorType;

        Failure(ErrorType errorType, String message) {
            super(message);
            this.errorType = errorType;
        }

        /**
         * Marks the result FAILED and adds the error type and the message.
         */
        AtlasUserResultBuilder addTo(AtlasUserResultBuilder result) {
            return result.operation(Operation.FAILED).errorType(errorType).addMessage(getMessage());
        }
    }
}
