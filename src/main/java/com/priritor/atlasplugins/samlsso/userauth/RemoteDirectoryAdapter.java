package com.priritor.atlasplugins.samlsso.userauth;

/**
 * The host's directories as the login of a user from a remote (e.g. LDAP) directory needs them.
 */
public interface RemoteDirectoryAdapter {
}
