/*
 * Returns the fallback when the value is null, otherwise the value itself.
 */
package de.priritor.commons.util;

import javax.annotation.Nullable;

public final class Elvis {

    private Elvis() {
    }

    public static <T> T ifNull(@Nullable T value, T fallback) {
        return value == null ? fallback : value;
    }
}
