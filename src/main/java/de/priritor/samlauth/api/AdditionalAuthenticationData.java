package de.priritor.samlauth.api;

/**
 * A requested additional authentication.
 */
public interface AdditionalAuthenticationData {

    /** Whether it can be done for this session; the other values are null if not. */
    boolean isEnabled();

    String getStatusId();

    /** Where to send the user to authenticate. */
    String getAuthenticationUrl();
}
