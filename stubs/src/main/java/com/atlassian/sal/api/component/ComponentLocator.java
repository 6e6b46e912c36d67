// Stand-in for the Atlassian host API (SAL): ComponentLocator, not the real one.
package com.atlassian.sal.api.component;

import javax.annotation.Nullable;

/** Finds host components from code that is not wired; the host sets the locator in use. */
public abstract class ComponentLocator {

    @Nullable
    private static volatile ComponentLocator componentLocator;

    /** Sets the locator the static methods use ({@code null}: none). */
    public static void setComponentLocator(@Nullable ComponentLocator locator) {
        componentLocator = locator;
    }

    /** The one component of the type, or {@code null} if there is none (or no locator). */
    @Nullable
    public static <T> T getComponent(Class<T> type) {
        ComponentLocator locator = componentLocator;
        return locator == null ? null : locator.getComponentInternal(type);
    }

    @Nullable
    protected abstract <T> T getComponentInternal(Class<T> type);
}
