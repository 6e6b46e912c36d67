/*
 * Holds the authentication tracker id that was extracted, together with a flag saying whether the
 * login is a reauthentication.
 */
package com.priritor.atlasplugins.samlsso.oidcandoauth;

import javax.annotation.Nonnull;

public class ExtractedTrackerIdResult
{
    private final String trackerId;
    private boolean isReauthentication = false;

    public ExtractedTrackerIdResult(@Nonnull String trackerId, boolean isReauthentication)
    {
        this.trackerId = trackerId;
        this.isReauthentication = isReauthentication;
    }
    /**
     * Leaves the reauthentication flag at its default of false.
     */
    public ExtractedTrackerIdResult(@Nonnull String trackerId)
    {
        this.trackerId = trackerId;
    }

    @Nonnull
    public String getTrackerId()
    {
        return this.trackerId;
    }

    public boolean isReauthentication()
    {
        return this.isReauthentication;
    }
}
