/*
 * Tells callers Bamboo is never in read-only mode, so tracker writes are never blocked on this
 * host.
 */
package com.priritor.atlasplugins.samlsso.bamboo;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.priritor.atlasplugins.samlsso.ReadOnlyModeDetector;

/** Bamboo has no read-only mode. */
@BambooComponent
public class BambooReadOnlyModeDetector implements ReadOnlyModeDetector {

    @Override
    public boolean isReadOnlyMode() {
        return false;
    }
}
