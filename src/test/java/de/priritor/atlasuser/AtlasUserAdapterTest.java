/*
 * Exercises the user adapter against one host started once for the whole class. The adapter, the
 * directory adapter and the host's own user store all come from the same context, so each change
 * made through the adapter can be checked two ways: by reading it back through the adapter and by
 * asking hostUsers. State carries over between tests, because users written into directory 1 stay
 * there for later tests. Tests that need a clean slate create their own directory first. Many
 * writes run once with the simulate flag, to check that nothing is stored, and then again for
 * real. Results gathers the per-user outcomes from the bulk applyToAll path.
 */
package de.priritor.atlasuser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.exception.AttributeNotUniqueException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserAdapter.CopyBehaviour;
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
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.StandinUsers;

/** Users through the host's beans: the adapter over the Crowd stand-in, seen by the host's SAL users too. */
class AtlasUserAdapterTest {

    /**
     * Id of the directory that holds the host's own users; bob and carl, added straight into the
     * host, are read back from it.
     */
    private static final long INTERNAL = 1L;
    /**
     * Shared by every test. It is set once in start and stopped in stop, so users and directories
     * created by one test remain visible to the next.
     */
    private static Host host;
    private static AtlasUserAdapter users;
    private static DirectoryAdapter directories;
    private static StandinUsers hostUsers;

    @BeforeAll
    static void start() throws Exception {
        // All the beans taken below come from this host's context, so they work on the same stored
        // users.
        host = Host.start("jira", 0);
        users = host.getContext().getBean(AtlasUserAdapter.class);
        directories = host.getContext().getBean(DirectoryAdapter.class);
        hostUsers = host.getContext().getBean(StandinUsers.class);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    private static AtlasUser user(String name, long directoryId) {
        return AtlasUser.builder().findBy("ATTR_NAME", name).in(directoryId).with("ATTR_FULLNAME", name.toUpperCase())
                .with("ATTR_EMAIL", name + "@example.com").with("ATTR_GROUPS", List.of("staff")).build();
    }

    /**
     * Looks up by ATTR_NAME in the given directory; an empty Optional is how the tests check that
     * a simulated write stored nothing.
     */
    private static Optional<AtlasUser> read(String name, long directoryId) {
        return users.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME", name, directoryId)).getResultingUser();
    }

    @Test
    void createUpdateAndDeleteSimulatedAndForReal() {
        // A simulated create with timestamp 1 reports ADDED and carries the would-be user with its
        // groups, yet the read right after finds nothing stored.
        AtlasUserResult simulated = users.createOrUpdate(user("ann", INTERNAL), CopyBehaviour.COPY, 1L, null, null, true);
        assertEquals(Operation.ADDED, simulated.getOperation());
        assertEquals(Set.of("staff"), simulated.getResultingUser().orElseThrow().getAttributeValues("ATTR_GROUPS"));
        assertTrue(read("ann", INTERNAL).isEmpty());

        AtlasUserResult added = users.createOrUpdate(user("ann", INTERNAL), CopyBehaviour.COPY, 1L, null, null, false);
        assertEquals(Operation.ADDED, added.getOperation());
        AtlasUser ann = read("ann", INTERNAL).orElseThrow();
        assertEquals("ANN", ann.get("ATTR_FULLNAME").orElseThrow());
        // The timestamp argument 1 comes back as the string "1" in ATLAS_USER_TIMESTAMP.
        assertEquals("1", ann.get("ATLAS_USER_TIMESTAMP").orElseThrow());
        // The builder set neither an id nor active, yet the stored user is active and has an
        // ATTR_ID.
        assertTrue(ann.isActive() && ann.get("ATTR_ID").isPresent());
        assertEquals(Set.of("staff"), hostUsers.getUser("ann").groups());

        // Keyed by ann's stored reference. A null ATTR_EMAIL asks for the email to be removed, and
        // active(false) asks for deactivation.
        AtlasUser change = AtlasUser.builder().findBy(ann.getReference()).with("department", "R&D")
                .with("ATTR_EMAIL", (String) null).active(false).build();
        AtlasUserResult simulatedUpdate = users.update(change, 2L, null, true);
        assertEquals(Operation.UPDATED, simulatedUpdate.getOperation());
        assertEquals("R&D", simulatedUpdate.getResultingUser().orElseThrow().get("department").orElseThrow());
        // A simulated update still stores its timestamp, here "2" under
        // ATLAS_USER_SIMULATE_TIMESTAMP, while the host keeps ann active.
        assertEquals("2", read("ann", INTERNAL).orElseThrow().get("ATLAS_USER_SIMULATE_TIMESTAMP").orElseThrow());
        assertTrue(hostUsers.getUser("ann").active());

        assertEquals(Operation.UPDATED, users.update(change, 3L, null, false).getOperation());
        AtlasUser updated = read("ann", INTERNAL).orElseThrow();
        assertEquals(Optional.of("R&D"), updated.get("department"));
        assertTrue(updated.get("ATTR_EMAIL").isEmpty());
        assertFalse(hostUsers.getUser("ann").active());
        // Replaying the same change finds nothing left to apply, so it reports NOT_MODIFIED rather
        // than UPDATED.
        assertEquals(Operation.NOT_MODIFIED, users.update(change, 4L, null, false).getOperation());

        // A simulated delete reports DELETED but leaves the user readable.
        AtlasUserResult simulatedDelete = users.delete(ann.getReference(), true);
        assertEquals(Operation.DELETED, simulatedDelete.getOperation());
        assertTrue(read("ann", INTERNAL).isPresent());
        assertEquals(Operation.DELETED, users.delete(ann.getReference(), false).getOperation());
        assertNull(hostUsers.getUser("ann"));
        // Deleting a user that is already gone gives a FAILED, not-found result instead of
        // throwing.
        AtlasUserResult gone = users.delete(ann.getReference(), false);
        assertEquals(Operation.FAILED, gone.getOperation());
        assertTrue(gone.isNotFound());
    }

    @Test
    void groupsAreSetAndGroupsToKeepStay() {
        // bob is created in the host without the adapter, with staff and an admin group; the
        // adapter still finds him and derives ATTR_IS_ADMIN "true" from that admin group.
        hostUsers.addUser("bob", "secret", "staff", "jira-administrators");
        AtlasUser bob = read("bob", INTERNAL).orElseThrow();
        assertEquals(Optional.of("true"), bob.get("ATTR_IS_ADMIN"));
        // ATTR_GROUPS replaces bob's groups, except those matching the ATTR_GROUPS_TO_KEEP
        // pattern. So staff is dropped, developers is added and the admin group stays.
        AtlasUserResult result = users.update(AtlasUser.builder().findBy(bob.getReference())
                .with("ATTR_GROUPS", List.of("developers")).with("ATTR_GROUPS_TO_KEEP", List.of("jira-.*")).build(), null);
        assertEquals(Operation.UPDATED, result.getOperation());
        assertEquals(Set.of("developers", "jira-administrators"), hostUsers.getUser("bob").groups());
    }

    @Test
    void copiesAndMovesUsersFromOtherDirectories() throws Exception {
        long target = directories.create(AtlasUserDirectory.builder().name("Copies").build()).getId();
        long other = directories.create(AtlasUserDirectory.builder().name("Moves").build()).getId();
        hostUsers.addUser("carl", "pw", "staff");
        // carl exists only in directory 1; this request names him in target and adds a title.
        AtlasUser carlInTarget = AtlasUser.builder().findBy("ATTR_NAME", "carl").in(target).with("title", "Dr.").build();

        // A simulated MOVE reports ADDED, with the initial user found in directory 1, but carl is
        // neither created in target nor removed from directory 1.
        AtlasUserResult simulated = users.createOrUpdate(carlInTarget, CopyBehaviour.MOVE, 1L, null, null, true);
        assertEquals(Operation.ADDED, simulated.getOperation());
        assertEquals(INTERNAL, simulated.getInitialUser().orElseThrow().getReference().getDirectoryId());
        assertTrue(read("carl", target).isEmpty() && read("carl", INTERNAL).isPresent());

        // COPY creates carl in target with the source's groups plus the given title, and leaves
        // him in directory 1.
        AtlasUserResult copied = users.createOrUpdate(carlInTarget, CopyBehaviour.COPY, 1L, null, null, false);
        assertEquals(Operation.ADDED, copied.getOperation());
        AtlasUser copy = read("carl", target).orElseThrow();
        assertEquals(Set.of("staff"), copy.getAttributeValues("ATTR_GROUPS"));
        assertEquals(Optional.of("Dr."), copy.get("title"));
        assertTrue(read("carl", INTERNAL).isPresent());

        AtlasUser carlInOther = AtlasUser.builder().findBy("ATTR_NAME", "carl").in(other).build();
        // MOVE into other creates carl there and removes him from directory 1, while the copy in
        // target stays.
        assertEquals(Operation.ADDED, users.createOrUpdate(carlInOther, CopyBehaviour.MOVE, 1L, null, null, false).getOperation());
        assertTrue(read("carl", INTERNAL).isEmpty() && read("carl", other).isPresent());
        // With ANY_DIRECTORY, carl exists in both target and other, and the first match returned
        // is the one in target.
        assertEquals(target, read("carl", AtlasUserReference.ANY_DIRECTORY).orElseThrow().getReference().getDirectoryId());
    }

    @Test
    void searchesAndIndexes() throws Exception {
        long directoryId = directories.create(AtlasUserDirectory.builder().name("Search").build()).getId();
        for (String name : List.of("dora", "Cleo", "eve")) {
            // The short overload, with no timestamp, index or simulate flag.
            users.createOrUpdate(user(name, directoryId), CopyBehaviour.COPY, null);
        }
        // eve is marked anonymized so that the filter below drops her.
        users.update(AtlasUser.builder().findBy("ATTR_NAME", "eve").in(directoryId).with("ATTR_IS_ANONYMIZED", true).build(), null);

        // Keeps users without ATTR_IS_ANONYMIZED and sorts them by name: of dora, Cleo and eve,
        // only Cleo and dora remain, in that order.
        UserSearchResult found = users.search(SearchFilter.builder().directoryId(directoryId)
                .attributeFilters(AttributeFilter.notPresent("ATTR_IS_ANONYMIZED")).build(), SortBy.name(), CancelHandle.create());
        List<String> names = new ArrayList<>();
        found.forEach(user -> names.add(user.orElseThrow().getName()));
        assertEquals(List.of("Cleo", "dora"), names);
        // The first argument works as an offset into the two hits, so the page starts at dora.
        // Even with Integer.MAX_VALUE as the size, it holds only that one user.
        assertEquals("dora", found.retrievePage(1, 5).get(0).orElseThrow().getName());
        assertEquals(1, found.retrievePage(1, Integer.MAX_VALUE).size());

        AttributeIndex index = users.buildIndex(directoryId, "ATTR_EMAIL", CancelHandle.create());
        // The lookup uses DORA in upper case yet finds dora, so matching through this email index
        // ignores case.
        AtlasUserReference byEmail = AtlasUserReference.create("ATTR_EMAIL", "DORA@example.com", directoryId);
        assertEquals("dora", users.readFirstUniqueUser(byEmail, index, null).getResultingUser().orElseThrow().getName());
        // Passing the index to createOrUpdate keeps it current: fred, who is written after the
        // index was built, is found through it next.
        users.createOrUpdate(AtlasUser.builder().findBy("ATTR_EMAIL", "fred@example.com").in(directoryId)
                .with("ATTR_NAME", "fred").build(), CopyBehaviour.COPY, 1L, index, null, false);
        assertEquals("fred", users.readFirstUniqueUser(AtlasUserReference.create("ATTR_EMAIL", "fred@example.com",
                directoryId), index, null).getResultingUser().orElseThrow().getName());

        // Group membership cannot be indexed.
        assertThrows(AttributeNotSearchableException.class, () -> users.buildIndex(directoryId, "ATTR_GROUPS", CancelHandle.create()));
        // Giving fred eve's email makes the email values duplicate. A fresh index then fails with
        // an exception, while a plain read reports NOT_UNIQUE in its result.
        users.update(AtlasUser.builder().findBy("ATTR_NAME", "fred").in(directoryId).with("ATTR_EMAIL", "eve@example.com").build(), null);
        assertThrows(AttributeNotUniqueException.class, () -> users.buildIndex(directoryId, "ATTR_EMAIL", CancelHandle.create()));
        AtlasUserResult notUnique = users.readFirstUniqueUser(AtlasUserReference.create("ATTR_EMAIL", "eve@example.com", directoryId));
        assertEquals(ErrorType.NOT_UNIQUE, notUnique.getErrorType());
    }

    @Test
    void appliesToAllUsersUntilCancelled() throws Exception {
        long directoryId = directories.create(AtlasUserDirectory.builder().name("Apply").build()).getId();
        for (String name : List.of("gil", "hal", "ida", "jim")) {
            users.createOrUpdate(user(name, directoryId), CopyBehaviour.COPY, null);
        }
        Results all = new Results();
        // The callback passes applyToAll's simulate flag on to update. With true, all four users
        // report UPDATED, yet gil stays active.
        users.applyToAll(directoryId, (user, status, simulate) -> {
            AtlasUserResult result = users.update(AtlasUser.builder().findBy(user.getReference()).active(false).build(),
                    null, simulate);
            status.add(result);
            return Optional.of(result);
        }, all, true);
        assertEquals(4, all.getUpdatedCount());
        assertTrue(read("gil", directoryId).orElseThrow().isActive());

        Results cancelled = new Results();
        // Every call throws, and hal's call also cancels first. Two FAILED results show that a
        // thrown exception becomes a failed result, and that the run stops after the call that
        // cancelled.
        users.applyToAll(directoryId, (user, status, simulate) -> {
            if (user.getName().equals("hal")) {
                status.cancel();
            }
            throw new IllegalStateException("fails on " + user.getName());
        }, cancelled, false);
        assertEquals(2, cancelled.getFailedCount());
    }

    /** Collects results; counts by operation. */
    private static final class Results implements AtlasUserStatusObject {
        /**
         * Every reported result in the order it arrived; all counts are worked out from this list
         * on demand.
         */
        private final List<AtlasUserResult> results = new ArrayList<>();
        /**
         * Set by cancel and read back through isCancelled.
         */
        private boolean cancelled;

        @Override
        public void add(AtlasUserResult atlasUserResult) {
            results.add(atlasUserResult);
        }

        private int count(Operation operation) {
            return (int) results.stream().filter(result -> result.getOperation() == operation).count();
        }

        @Override
        public void addFiltered() {
            // A filtered user has no result of its own, so a placeholder FILTERED result with name
            // "-" in directory 1 is stored to be counted by getFilteredCount and getResultCount.
            results.add(AtlasUserResult.builder(AtlasUserReference.create("ATTR_NAME", "-", 1L)).operation(Operation.FILTERED).build());
        }

        @Override
        public int getAddedCount() {
            return count(Operation.ADDED);
        }

        @Override
        public int getUpdatedCount() {
            return count(Operation.UPDATED);
        }

        @Override
        public int getDeletedCount() {
            return count(Operation.DELETED);
        }

        @Override
        public int getNotModifiedCount() {
            return count(Operation.NOT_MODIFIED);
        }

        @Override
        public int getFailedCount() {
            return count(Operation.FAILED);
        }

        @Override
        public int getFilteredCount() {
            return count(Operation.FILTERED);
        }

        @Override
        public int getResultCount() {
            // Includes the filtered placeholders.
            return results.size();
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
