package de.priritor.usersync.api;

/**
 * Tells whether the host is in read-only mode (Confluence's maintenance mode); other products never are.
 */
public interface ConfluenceReadOnlyModeDetector {

    /**
     * Only a Confluence host can report true.
     */
    boolean isReadOnlyMode();
}
