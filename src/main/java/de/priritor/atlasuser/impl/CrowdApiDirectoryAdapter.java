/*
 * Adapts the host's Crowd directory service to the library's directory interface, turning each
 * Crowd directory into an AtlasUserDirectory whose writable and managed flags are computed here.
 * Creating a directory adds a marker attribute set to "true", and delete refuses any directory
 * without it, so only marked directories can be removed through this class. Create and update
 * first check that the name is non-blank and not used by another directory, ignoring case. Read
 * lookups report a missing directory as null or false, while update and delete throw
 * DirectoryNotFoundException.
 */
package de.priritor.atlasuser.impl;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.model.directory.ImmutableDirectory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AtlasUserRuntimeException;
import de.priritor.atlasuser.api.exception.DirectoryNameExistsAlreadyException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidOperationException;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link DirectoryAdapter} over Crowd's {@link CrowdDirectoryService}. Directories this library creates carry the
 * attribute "de.priritor.atlasuser.managed" = "true".
 */
@Named("crowdApiDirectoryAdapter")
public class CrowdApiDirectoryAdapter implements DirectoryAdapter {

    private static final Logger logger = LoggerFactory.getLogger(CrowdApiDirectoryAdapter.class);
    /**
     * Marker key: create sets it to "true", and isAtlasUser accepts only that exact string, so any
     * other value counts as unmanaged.
     */
    private static final String ATLAS_USER_ATTRIBUTE = "de.priritor.atlasuser.managed";
    /**
     * A directory counts as writable when its allowed operations include both user creation and
     * user update; no other operations are checked.
     */
    private static final Set<OperationType> WRITE_USERS = EnumSet.of(OperationType.CREATE_USER, OperationType.UPDATE_USER);

    private final CrowdDirectoryService crowdDirectoryService;

    @Inject
    public CrowdApiDirectoryAdapter(@ComponentImport CrowdDirectoryService crowdDirectoryService) {
        this.crowdDirectoryService = crowdDirectoryService;
    }

    @Nullable
    @Override
    public AtlasUserDirectory get(long directoryId) {
        // A missing id yields null, not an exception.
        Directory directory = crowdDirectoryService.findDirectoryById(directoryId);
        return directory == null ? null : toAtlasUserDirectory(directory);
    }

    @Nonnull
    @Override
    public List<AtlasUserDirectory> get(@Nonnull String name) {
        // The name match ignores case; the list is empty when nothing matches.
        return getDirectories().stream().filter(directory -> name.equalsIgnoreCase(directory.getName()))
                .collect(Collectors.toList());
    }

    @Nonnull
    @Override
    public AtlasUserDirectory create(@Nonnull AtlasUserDirectory directory) throws DirectoryNameExistsAlreadyException {
        // There is no own id yet, so any directory with the same name, ignoring case, clashes; a
        // null or blank name fails with a runtime exception before the service is called.
        checkNameIsFree(directory.getName(), null);
        // Copying the caller's attributes lets the marker be added without touching the input; a
        // caller value for the marker key is overwritten.
        Map<String, String> attributes = new HashMap<>(directory.getAttributes());
        attributes.put(ATLAS_USER_ATTRIBUTE, "true");
        try {
            // New directories are active, internal and allow every operation type, so isWritable
            // reports them as writable.
            Directory created = crowdDirectoryService.addDirectory(ImmutableDirectory.newBuilder()
                    .setName(directory.getName()).setDescription(directory.getDescription()).setActive(true)
                    .setType(DirectoryType.INTERNAL).setAllowedOperations(EnumSet.allOf(OperationType.class))
                    .setAttributes(attributes).build());
            logger.info("Created directory {} ({})", created.getId(), created.getName());
            return toAtlasUserDirectory(created);
        } catch (OperationFailedException e) {
            // Only the message of the service's exception is carried over.
            throw new AtlasUserRuntimeException("Creating directory " + directory.getName() + " failed: " + e.getMessage());
        }
    }

    @Nonnull
    @Override
    public AtlasUserDirectory update(@Nonnull AtlasUserDirectory directory)
            throws DirectoryNotFoundException, InvalidOperationException, DirectoryNameExistsAlreadyException {
        Directory existing = existing(directory.getId());
        // Only internal directories may be changed here; an unknown id has already failed in
        // existing.
        if (existing.getType() != DirectoryType.INTERNAL) {
            throw new InvalidOperationException("Directory " + directory.getId() + " is no internal directory");
        }
        // A null name keeps the current one; passing the own id lets a directory keep or recase
        // its own name, e.g. directory 5 renamed from "Staff" to "staff" skips itself in the
        // check.
        String name = directory.getName() == null ? existing.getName() : directory.getName();
        checkNameIsFree(name, existing.getId());
        // Merge, not replace: stored attributes stay unless the caller gives the same key, so no
        // attribute can be removed through update; the description, by contrast, is always taken
        // from the caller.
        Map<String, String> attributes = new HashMap<>(existing.getAttributes());
        attributes.putAll(directory.getAttributes());
        try {
            return toAtlasUserDirectory(crowdDirectoryService.updateDirectory(ImmutableDirectory.newBuilder(existing)
                    .setName(name).setDescription(directory.getDescription()).setAttributes(attributes).build()));
        } catch (OperationFailedException e) {
            // A service failure here surfaces as InvalidOperationException, unlike delete, which
            // keeps the cause.
            throw new InvalidOperationException("Updating directory " + directory.getId() + " failed: " + e.getMessage());
        }
    }

    @Override
    public void delete(long directoryId)
            throws DirectoryNotFoundException, InvalidOperationException, AtlasUserOperationFailedException {
        // Unknown ids throw from existing first; directories without the marker are refused before
        // anything is removed.
        if (!isAtlasUser(existing(directoryId))) {
            throw new InvalidOperationException("Directory " + directoryId + " is not managed by User Sync");
        }
        try {
            crowdDirectoryService.removeDirectory(directoryId);
            logger.info("Deleted directory {}", directoryId);
        } catch (OperationFailedException e) {
            throw new AtlasUserOperationFailedException("Deleting directory " + directoryId + " failed", e);
        }
    }

    @Override
    public boolean exists(long directoryId) {
        return crowdDirectoryService.findDirectoryById(directoryId) != null;
    }

    @Override
    public boolean isActive(long directoryId) {
        Directory directory = crowdDirectoryService.findDirectoryById(directoryId);
        // A missing directory counts as inactive instead of failing.
        return directory != null && directory.isActive();
    }

    @Override
    public boolean isWritable(long directoryId) {
        Directory directory = crowdDirectoryService.findDirectoryById(directoryId);
        // A missing directory counts as not writable.
        return directory != null && isWritable(directory);
    }

    @Nonnull
    @Override
    public List<AtlasUserDirectory> getDirectories() {
        return crowdDirectoryService.findAllDirectories().stream().map(this::toAtlasUserDirectory)
                .collect(Collectors.toList());
    }

    @Nonnull
    @Override
    public List<AtlasUserDirectory> getAtlasUserDirectories() {
        return getDirectories().stream().filter(AtlasUserDirectory::isAtlasUser).collect(Collectors.toList());
    }

    @Nonnull
    @Override
    public List<AtlasUserDirectory> getWritableDirectories() {
        // Both active and writable are required; the service's order is kept, which
        // getFirstWritableDirectoryId relies on.
        return getDirectories().stream().filter(directory -> directory.isActive() && directory.isWritable())
                .collect(Collectors.toList());
    }

    @Override
    public long getFirstWritableDirectoryId() {
        // Takes the first in service order, not the lowest id; -1 when no directory is both active
        // and writable.
        return getWritableDirectories().stream().mapToLong(AtlasUserDirectory::getId).findFirst().orElse(-1L);
    }

    @Override
    public long getLowestDirectoryId() {
        // The smallest id among all directories, whatever their state; -1 when there are none.
        return crowdDirectoryService.findAllDirectories().stream().mapToLong(Directory::getId).min().orElse(-1L);
    }

    /** Per directory, by position: its type and whether it is active, writable and managed by this library. */
    @Nonnull
    public List<Map<String, Object>> getDirectoryAnalyticsInformation() {
        // Each map keeps its keys in insertion order; String.valueOf turns a missing type into
        // "null" rather than failing.
        return crowdDirectoryService.findAllDirectories().stream().map(directory -> {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("type", String.valueOf(directory.getType()));
            info.put("active", directory.isActive());
            info.put("writable", isWritable(directory));
            info.put("atlasUser", isAtlasUser(directory));
            return info;
        }).collect(Collectors.toList());
    }

    /**
     * Shared by update and delete so that an unknown id surfaces as DirectoryNotFoundException in
     * both.
     */
    private Directory existing(long directoryId) throws DirectoryNotFoundException {
        Directory directory = crowdDirectoryService.findDirectoryById(directoryId);
        if (directory == null) {
            throw new DirectoryNotFoundException("No directory " + directoryId);
        }
        return directory;
    }

    private void checkNameIsFree(@Nullable String name, @Nullable Long ownId) throws DirectoryNameExistsAlreadyException {
        // A blank name such as "  " is rejected, but a name with surrounding spaces is stored and
        // compared as given.
        if (name == null || name.trim().isEmpty()) {
            throw new AtlasUserRuntimeException("A directory needs a name");
        }
        for (Directory other : crowdDirectoryService.findAllDirectories()) {
            // The Long id is compared with equals, and a null ownId never equals a real id, so on
            // create every name match clashes.
            if (other.getName().equalsIgnoreCase(name) && !other.getId().equals(ownId)) {
                throw new DirectoryNameExistsAlreadyException("A directory named " + name + " exists already");
            }
        }
    }

    private static boolean isWritable(Directory directory) {
        return directory.getAllowedOperations().containsAll(WRITE_USERS);
    }

    private static boolean isAtlasUser(Directory directory) {
        return "true".equals(directory.getAttributes().get(ATLAS_USER_ATTRIBUTE));
    }

    private AtlasUserDirectory toAtlasUserDirectory(Directory directory) {
        // The Crowd attribute map is passed through as the service returned it, marker included.
        return new AtlasUserDirectory(directory.getId(), directory.getName(), directory.getDescription(),
                directory.isActive(), isWritable(directory), isAtlasUser(directory), directory.getAttributes());
    }
}
