/*
 * Gives callers one check that is true both for a null collection and for one with no elements.
 */
package de.priritor.commons.util;

import javax.annotation.Nullable;
import java.util.Collection;

public final class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isNullOrEmpty(@Nullable Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
