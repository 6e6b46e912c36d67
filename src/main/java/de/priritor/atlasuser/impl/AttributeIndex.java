package de.priritor.atlasuser.impl;

import de.priritor.atlasuser.api.user.AtlasUserReference;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The user name of each value (case-insensitive) of one attribute of the users of one directory. */
public final class AttributeIndex {

    private final long directoryId;
    private final String attributeName;
    private final Map<String, String> usernames = new ConcurrentHashMap<>();

    public AttributeIndex(long directoryId, @Nonnull String attributeName) {
        this.directoryId = directoryId;
        this.attributeName = attributeName;
    }

    /** Whether the index answers the reference: same directory and attribute. */
    public boolean covers(@Nonnull AtlasUserReference reference) {
        return reference.getDirectoryId() == directoryId && reference.getAttributeName().equals(attributeName);
    }

    /** Whether the index is about the attribute in the directory. */
    public boolean covers(long directoryId, @Nonnull String attributeName) {
        return this.directoryId == directoryId && this.attributeName.equals(attributeName);
    }

    @Nullable
    public String getUsername(@Nonnull String value) {
        return usernames.get(value.toLowerCase(Locale.ROOT));
    }

    /** Maps the value to the user name; the name it was mapped to before, or null. */
    @Nullable
    public String put(@Nonnull String value, @Nonnull String username) {
        return usernames.put(value.toLowerCase(Locale.ROOT), username);
    }
}
