package de.priritor.usersync.impl;

/**
 * Called before User Sync changes the host's directories from a REST request (deleting a connector renames its
 * directory), so that a host whose directory API checks the request for an XSRF token lets the change pass; the
 * REST resource has checked the caller already.
 */
public interface UserSyncXsrfCheckAvoider {
    void avoidXsrfCheck();
}
