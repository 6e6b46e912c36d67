package de.priritor.usersync.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * One page of elements together with the total number of elements matching, for paged lists.
 *
 * @param <T> element type
 */
public class CollectionAndTotal<T> {

    private final Collection<T> content;
    private final int total;

    @JsonCreator
    public CollectionAndTotal(@Nonnull @JsonProperty("content") Collection<T> content, @JsonProperty("total") int total) {
        this.content = content;
        this.total = total;
    }

    @Nonnull
    public Collection<T> getContent() {
        return content;
    }

    /**
     * @return the number of all matching elements, of which {@link #getContent()} is a page
     */
    public int getTotal() {
        return total;
    }
}
