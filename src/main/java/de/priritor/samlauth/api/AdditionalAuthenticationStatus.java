package de.priritor.samlauth.api;

/**
 * The outcome of an additional authentication.
 */
public interface AdditionalAuthenticationStatus {

    String getId();

    /** Whether the user authenticated again as the user of the session. */
    boolean isSuccess();

    String getStatusMessage();

    /** Whether the user confirmed the message. */
    boolean isConfirmed();
}
