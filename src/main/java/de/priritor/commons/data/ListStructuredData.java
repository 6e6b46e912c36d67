package de.priritor.commons.data;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Structured data that is a list of structured data.
 */
public class ListStructuredData extends ArrayList<StructuredData> implements StructuredData {

    public ListStructuredData() {
        super();
    }

    public ListStructuredData(@Nonnull Collection<StructuredData> elements) {
        super(elements);
    }

    @Override
    public boolean isList() {
        return true;
    }

    @Nonnull
    @Override
    public ListStructuredData asList() {
        return this;
    }

    @Nullable
    @Override
    public String asString() {
        return size() == 1 && get(0) != null ? get(0).asString() : StructuredData.super.asString();
    }

    /**
     * @return the first element, or {@code null} if the list is empty
     */
    @Nullable
    public StructuredData first() {
        return isEmpty() ? null : get(0);
    }
}
