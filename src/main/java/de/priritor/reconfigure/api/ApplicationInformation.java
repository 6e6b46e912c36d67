/*
 * Supplies the host application's base URL and a server id that may be null.
 */
package de.priritor.reconfigure.api;

import javax.annotation.Nullable;

public interface ApplicationInformation {

    @Nullable
    String getApplicationServerId();

    String getApplicationBaseUrl();
}
