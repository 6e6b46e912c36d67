package de.priritor.usersync.rest.entities;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.reconfigure.LabelValue;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * The directories a connector may sync into, as options of a select field: all directories, or only those User
 * Sync manages (AtlasUser directories).
 */
public class DirectorySelection {
    @Nonnull
    private final List<LabelValue<Long>> directories;

    public DirectorySelection(@Nonnull List<AtlasUserDirectory> allDirectories, boolean includeAllDirectories) {
        this.directories = allDirectories.stream()
                .filter(directory -> includeAllDirectories || directory.isAtlasUser())
                .map(directory -> new LabelValue<>(directory.getName(), directory.getId()))
                .collect(Collectors.toList());
    }

    @Nonnull
    public List<LabelValue<Long>> getDirectories() {
        return directories;
    }
}
