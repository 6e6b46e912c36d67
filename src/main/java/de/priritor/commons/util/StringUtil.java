package de.priritor.commons.util;

import javax.annotation.Nullable;
import java.util.Locale;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(@Nullable String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Makes user input safe to log: line breaks and other control characters become underscores.
     */
    @Nullable
    public static String sanitize(@Nullable String value) {
        return value == null ? null : value.replaceAll("[\\p{Cntrl}\\u2028\\u2029]", "_");
    }

    @Nullable
    public static String nullOrToLowerCase(@Nullable String value) {
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }
}
