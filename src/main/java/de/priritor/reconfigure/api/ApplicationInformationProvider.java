package de.priritor.reconfigure.api;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

public interface ApplicationInformationProvider {

    ApplicationInformation getApplicationInformation(@Nullable HttpServletRequest request);

    /**
     * @return whether the host application allows collecting analytics
     */
    boolean canCollectAnalytics();
}
