package de.priritor.usersync.spi;

/**
 * Configuration of a connector that can fetch the users' profile pictures.
 */
public interface ProfilePictureCapableConnectorConfiguration extends ConnectorConfiguration {
    /**
     * True to fetch each user's profile picture during sync.
     */
    boolean isFetchProfilePicture();
}
