/*
 * Exercises the directory and group adapters on a host started once for the class, using the user
 * adapter from the same context to create members and check their group attribute. The directory
 * tests cover the flags on a newly created directory and directory names that must be unique
 * ignoring case, on both create and rename. They also cover that directory 1 cannot be deleted and
 * that a directory added through CrowdDirectoryService is not writable by the adapter. The group
 * test walks one lifecycle: create, a duplicate create, user and sub-group membership, reads and
 * search, and finally removal and deletion.
 */
package de.priritor.atlasuser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.model.directory.ImmutableDirectory;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.DirectoryNameExistsAlreadyException;
import de.priritor.atlasuser.api.exception.InvalidOperationException;
import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupAdapter;
import de.priritor.atlasuser.api.group.AtlasGroupReference;
import de.priritor.atlasuser.api.group.AtlasGroupResult.Operation;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Directories and groups through the host's beans. */
class DirectoryAndGroupAdapterTest {

    private static Host host;
    private static DirectoryAdapter directories;
    private static AtlasGroupAdapter groups;
    private static AtlasUserAdapter users;

    @BeforeAll
    static void start() throws Exception {
        // Every bean below shares this host's store, so directories created directly through Crowd
        // are visible to the adapters.
        host = Host.start("confluence", 0);
        directories = host.getContext().getBean(DirectoryAdapter.class);
        groups = host.getContext().getBean(AtlasGroupAdapter.class);
        users = host.getContext().getBean(AtlasUserAdapter.class);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void createsRenamesAndDeletesDirectories() throws Exception {
        // CREATED_BY_CONNECTOR is stored as a directory attribute and comes back from get.
        AtlasUserDirectory created = directories.create(AtlasUserDirectory.builder().name("Sync").description("d")
                .with("CREATED_BY_CONNECTOR", "c1").build());
        assertTrue(created.isAtlasUser() && created.isActive() && created.isWritable());
        assertEquals("c1", directories.get(created.getId()).getAttributes().get("CREATED_BY_CONNECTOR"));
        // Directory 1 stays both the lowest id and the first writable one after Sync is added, and
        // only Sync is listed as an AtlasUser directory.
        assertEquals(1L, directories.getLowestDirectoryId());
        assertEquals(1L, directories.getFirstWritableDirectoryId());
        assertEquals(List.of(created.getId()), ids(directories.getAtlasUserDirectories()));
        // Names are compared ignoring case, so sync clashes with Sync.
        assertThrows(DirectoryNameExistsAlreadyException.class,
                () -> directories.create(AtlasUserDirectory.builder().name("sync").build()));

        // The builder is seeded from created, so the id is kept. Afterwards, a lookup by the old
        // name misses and one by the new name matches in any case.
        directories.update(AtlasUserDirectory.builder(created).name("Renamed").build());
        assertEquals("Renamed", directories.get(created.getId()).getName());
        assertTrue(directories.get("sync").isEmpty());
        assertFalse(directories.get("RENAMED").isEmpty());
        // Renaming onto the name of the existing directory is refused the same way as a clashing
        // create.
        assertThrows(DirectoryNameExistsAlreadyException.class,
                () -> directories.update(AtlasUserDirectory.builder(created).name("Internal directory").build()));

        // Directory 1 cannot be deleted. An ordinary directory can, after which get returns null
        // and exists returns false.
        assertThrows(InvalidOperationException.class, () -> directories.delete(1L));
        directories.delete(created.getId());
        assertNull(directories.get(created.getId()));
        assertFalse(directories.exists(created.getId()));
    }

    @Test
    void readOnlyDirectoriesAreNotWritten() throws Exception {
        CrowdDirectoryService crowd = host.getContext().getBean(CrowdDirectoryService.class);
        // A directory added straight through CrowdDirectoryService is reported as not writable and
        // is left out of the writable list.
        long readOnly = crowd.addDirectory(ImmutableDirectory.newBuilder().setName("LDAP").build()).getId();
        assertFalse(directories.isWritable(readOnly));
        assertFalse(ids(directories.getWritableDirectories()).contains(readOnly));
        // Writing into that directory gives a FAILED result with OPERATION_FAILED instead of
        // throwing.
        AtlasUserResult result = users.createOrUpdate(AtlasUser.builder().findBy("ATTR_NAME", "kim").in(readOnly).build(),
                AtlasUserAdapter.CopyBehaviour.COPY, null);
        assertEquals(AtlasUserResult.Operation.FAILED, result.getOperation());
        assertEquals(AtlasUserResult.ErrorType.OPERATION_FAILED, result.getErrorType());
    }

    @Test
    void changesGroupsAndMemberships() throws Exception {
        AtlasGroupReference team = AtlasGroupReference.create("team", 1L);
        AtlasGroupReference sub = AtlasGroupReference.create("sub", 1L);
        assertFalse(groups.read(team).isSuccess());
        AtlasGroup group = AtlasGroup.builder().findBy(team).with("ATTR_GROUPNAME", "team").with("SCIM_EXTERNAL_ID", "x1").build();
        assertEquals(Operation.ADDED, groups.create(group).getOperation());
        assertEquals(group, groups.read(team).getResultingGroup().orElseThrow());
        // Creating the same group a second time fails in the result, not by exception.
        assertEquals(Operation.FAILED, groups.create(group).getOperation());
        groups.create(AtlasGroup.builder().findBy(sub).build());

        users.createOrUpdate(AtlasUser.builder().findBy("ATTR_NAME", "lea").in(1L).with("ATTR_ID", "id-lea").build(),
                AtlasUserAdapter.CopyBehaviour.COPY, null);
        // lea is referenced by her ATTR_ID rather than by name.
        AtlasUserReference lea = AtlasUserReference.create("ATTR_ID", "id-lea", 1L);
        assertEquals(Operation.MEMBER_ADDED, groups.addUserToGroup(lea, team).getOperation());
        // Adding an existing member again reports NOT_MODIFIED.
        assertEquals(Operation.NOT_MODIFIED, groups.addUserToGroup(lea, team).getOperation());
        assertEquals(Operation.MEMBER_ADDED, groups.addGroupToGroup(sub, team).getOperation());
        List<String> members = new ArrayList<>();
        // The direct memberships list only lea; the sub-group appears through getSubGroupsOf
        // instead.
        groups.getDirectMemberships(team).coreAttributesIterator().forEachRemaining(core -> members.add(core.get("ATTR_ID")));
        assertEquals(List.of("id-lea"), members);
        assertEquals("sub", groups.getSubGroupsOf(team).getGroups().get(0).getGroupName());
        // The membership shows up in the user's ATTR_GROUPS.
        assertEquals(Set.of("team"), users.readFirstUniqueUser(lea).getResultingUser().orElseThrow().getAttributeValues("ATTR_GROUPS"));
        // The partial name tea matches team, giving a total of one group in directory 1.
        assertEquals(1, groups.search(0, 10, 1L, "tea", Set.of("SCIM_EXTERNAL_ID"), null).getTotalGroupCount());

        assertEquals(Operation.MEMBER_REMOVED, groups.removeUserFromGroup(lea, team).getOperation());
        assertEquals(Operation.MEMBER_REMOVED, groups.removeGroupFromGroup(sub, team).getOperation());
        assertEquals(Operation.DELETED, groups.delete(team).getOperation());
        assertFalse(groups.read(team).isSuccess());
    }

    /**
     * Directory ids, kept in the order of the list.
     */
    private static List<Long> ids(List<AtlasUserDirectory> list) {
        List<Long> ids = new ArrayList<>();
        list.forEach(directory -> ids.add(directory.getId()));
        return ids;
    }
}
