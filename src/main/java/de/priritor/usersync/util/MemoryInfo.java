package de.priritor.usersync.util;

import javax.annotation.Nonnull;

/**
 * The JVM's heap usage, for the memory tracking of syncs.
 */
public class MemoryInfo {

    private static final long MB = 1024L * 1024L;

    private MemoryInfo() {
    }

    /**
     * @return e.g. {@code Memory: used 312 MB, free 200 MB, total 512 MB, max 2048 MB}
     */
    @Nonnull
    public static String asString() {
        final Runtime runtime = Runtime.getRuntime();
        final long total = runtime.totalMemory();
        final long free = runtime.freeMemory();
        return "Memory: used " + (total - free) / MB + " MB, free " + free / MB + " MB, total " + total / MB
                + " MB, max " + runtime.maxMemory() / MB + " MB";
    }
}
