// Stand-in for the Atlassian host API: Confluence's ReadOnlyAccessAllowed, not the real one.
package com.atlassian.confluence.api.service.accessmode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a REST resource or method that may run while Confluence is read-only. The stand-in host reads nothing of it. */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ReadOnlyAccessAllowed {
}
