package de.priritor.usersync.impl;

import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For hosts whose directory API makes no XSRF check of its own (Jira, Confluence, Bamboo, Bitbucket through Crowd's
 * services): nothing to do.
 */
@Named("userSyncXsrfCheckAvoider")
public class DefaultUserSyncXsrfCheckAvoider implements UserSyncXsrfCheckAvoider {
    private static final Logger logger = LoggerFactory.getLogger(DefaultUserSyncXsrfCheckAvoider.class);

    @Override
    public void avoidXsrfCheck() {
        logger.debug("The directory API makes no XSRF check, nothing to avoid");
    }
}
