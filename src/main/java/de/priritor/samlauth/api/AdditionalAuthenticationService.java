package de.priritor.samlauth.api;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * Lets other plug-ins ask the user of an SSO session to authenticate again at the IdP (e.g. before an
 * administrative action), and learn the outcome.
 */
public interface AdditionalAuthenticationService {

    /**
     * Starts an additional authentication for the session of the request.
     *
     * @param confirmationMessage shown to the user after the authentication
     * @return its status ID and the URL to send the user to; not enabled if the session's IdP does not offer it
     */
    AdditionalAuthenticationData requestAuthentication(@Nonnull HttpServletRequest httpServletRequest,
                                                       @Nonnull String confirmationMessage);

    /** The status of an additional authentication; null if there is none of this ID. */
    @Nullable
    AdditionalAuthenticationStatus getStatus(@Nonnull String id);

    /** A one-time token with which the user confirms the message of the authentication. */
    String createConfirmToken(@Nonnull String statusId);

    /** Marks the authentication of the token confirmed; false if the token is unknown. */
    boolean confirm(@Nonnull String confirmToken);
}
