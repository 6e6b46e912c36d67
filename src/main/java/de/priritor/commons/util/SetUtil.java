/*
 * Builds a LinkedHashSet from the elements, keeping first-seen order and dropping duplicates.
 */
package de.priritor.commons.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SetUtil {

    private SetUtil() {
    }

    @SafeVarargs
    public static <T> Set<T> of(T... elements) {
        return new LinkedHashSet<>(Arrays.asList(elements));
    }
}
