package de.priritor.commons.data;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.util.LinkedHashMap;

/**
 * Structured data that is a map of keys to structured data.
 */
public class MapStructuredData extends LinkedHashMap<String, StructuredData> implements StructuredData {

    @Override
    public boolean isMap() {
        return true;
    }

    @Nonnull
    @Override
    public MapStructuredData asMap() {
        return this;
    }

    /**
     * Puts a string, map, collection, structured data or other value, converted by {@link StructuredData#create(Object)}.
     */
    @Override
    public StructuredData put(@Nonnull String key, @Nullable Object value) {
        return super.put(key, value == null ? null : StructuredData.create(value));
    }
}
