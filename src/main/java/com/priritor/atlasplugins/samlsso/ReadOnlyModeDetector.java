package com.priritor.atlasplugins.samlsso;

/** Whether the host is in read-only (maintenance) mode, where the trackers cannot be written. */
public interface ReadOnlyModeDetector {

    boolean isReadOnlyMode();
}
