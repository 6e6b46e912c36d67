/*
 * Immutable pair of a user directory's numeric id and its name, both set once in the constructor.
 */
package de.priritor.usersync.impl;

import javax.annotation.Nonnull;

/**
 * Id and name of a user directory.
 */
public class DirectoryIdAndName {
    private final long id;
    @Nonnull
    private final String name;

    public DirectoryIdAndName(long id, @Nonnull String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    @Nonnull
    public String getName() {
        return name;
    }
}
