package de.priritor.usersync.api;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNameExistsAlreadyException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidOperationException;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.config.AttributeTransformationConfigValidator;
import de.priritor.usersync.api.exception.GeneralSyncException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.impl.DirectoryIdAndName;
import de.priritor.usersync.impl.requiredgroups.RequiredGroupCheckerHolder;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Service to perform actions on {@link ConnectorEntity} entities.
 * Cache for connectors.
 *
 */
public interface ConnectorService {
    /**
     * Interface fields are implicitly public static final, so this string is a compile-time
     * constant inlined into callers; changing it changes the key every reader and writer uses.
     */
    String CONNECTOR_UID_KEY = "CONNECTOR_UID";
    /**
     * Same constant rules as CONNECTOR_UID_KEY: callers compiled against the old value keep the
     * old string until they are recompiled.
     */
    String SYNCSTATUS_ID_KEY = "SYNCSTATUS_ID";

    /**
     * Creates Connector instance. <br>
     * Note, that for each call of this method a new connector object is created, so do no use it to get
     * the configuration, use {@link #createWithConfiguration(String)} instead, which make sure that the
     * connector and the configuration are bound together. Also do not use this method for operations, which
     * work on the database, since they do not use caches.
     *
     * @param <K>             Connector configuration type
     * @param <C>             Conntector type
     * @param connectorClassName Connector class name
     * @return The connector instance with configuration
     * @throws ConnectorFactoryNotAvailableException
     * @throws ConfigurationFailedException
     */
    @Nonnull
    <K extends ConnectorConfiguration, C extends Connector<K>> C create(@Nonnull String connectorClassName) throws ConnectorFactoryNotAvailableException, ConfigurationFailedException;

    /**
     * Creates a connector instance, which may or may not have an applied configuration. <br>
     * For general use, use {@link #create(String)} instead,
     * as a connector without configuration may result in invalid results.
     *
     * @param connectorClass Connector class to create
     * @param <K>            Connector configuration type
     * @return
     * @throws ConnectorFactoryNotAvailableException
     * @throws ConfigurationFailedException
     */
    @Nonnull
    <K extends ConnectorConfiguration> Connector<K> create(@Nonnull Class<? extends Connector<K>> connectorClass) throws ConnectorFactoryNotAvailableException, ConfigurationFailedException;

    /**
     * Creates a configured {@link Connector} instance for the given unique connector identifier. <br>
     * Note, that for each call of this method a new connector configuration object is read, so do not use
     * excessively.<br>
     * For operations like editing or validating the configuration, use this method!
     * This method should make sure that the connector and the configuration are bound together.
     *
     * @param <K>             Connector configuration type
     * @param <C>             Conntector type
     * @param configurationString Connector configuration as JSON
     * @return The connector instance with configuration
     * @throws ConnectorFactoryNotAvailableException
     * @throws ConfigurationFailedException
     */
    @Nonnull
    <K extends ConnectorConfiguration, C extends Connector<K>> C createWithConfiguration(@Nonnull String configurationString) throws ConnectorFactoryNotAvailableException, ConfigurationFailedException;

    /**
     * Validates the identifier for single user sync.  <br>
     * Calls {@link Connector#checkIdentifierForSingleUserSync(IdentifierForSingleUserSync, ValidationResult)}.
     *
     * @param identifierForSingleUserSync
     * @param connectorUniqueId      Connector unique identifier
     * @return the validation result with failures, if any
     */
    @Nonnull
    ValidationResult validateIdentifierForSingleSync(@Nonnull IdentifierForSingleUserSync identifierForSingleUserSync, @Nonnull String connectorUniqueId);

    /**
     * Configures the connector and binds it to the given unique connector identifier. <br>
     * Note, this method does neither store the connector, nor reload it into cache!
     * It is used for example be the configuration facade, where the connector has to be stored
     * seperately after the configuration process. <br>
     *
     * See {@link #reloadConnectorIntoCache(String)}. Information
     * about the {@link ValidationResult} may be obtained
     * by the connector object itself – it is stored within the connector object.
     *
     * @param connectorUniqueId Connector unique identifier
     * @param configurationJson Connector configuration as JSON
     * @param <K>               Connector configuration type
     * @param <C>               Conntector type
     * @return A {@link ConnectorAndValidationResult} with a connector configured with the given name,
     * or null if it cannot be configured, and the validation result, which if not passed may contain
     * user error messages.
     * @throws ConnectorNotFoundException
     * @throws ConnectorFactoryNotAvailableException
     * @throws ConfigurationFailedException
     */
    @Nonnull
    <C extends Connector<K>, K extends ConnectorConfiguration> ConnectorAndValidationResult<C, K> configure(@Nonnull String connectorUniqueId, @Nonnull String configurationJson) throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException;

    /**
     * Configures the connector and binds it to the given unique connector identifier. <br>
     * Note, this method does neither store the connector, nor reload it into cache!
     * It is used for example be the configuration facade, where the connector has to be stored
     * seperately after the configuration process. <br>
     *
     * See {@link #reloadConnectorIntoCache(String)}. Information
     * about the {@link ValidationResult} may be obtained
     * by the connector object itself – it is stored within the connector object.
     *
     * @param uniqueId          Connector unique identifier
     * @param configuration     Connector configuration
     * @param <K>               Connector configuration type
     * @param <C>               Connector type
     * @return A {@link ConnectorAndValidationResult} with a connector configured with the given
     * configuration, or null, if it cannot be configured, and the validation result, which if not passed may contain
     * user error messages.
     * @throws ConnectorNotFoundException
     * @throws ConnectorFactoryNotAvailableException
     * @throws ConfigurationFailedException
     */
    @Nonnull
    <C extends Connector<K>, K extends ConnectorConfiguration> ConnectorAndValidationResult<C, K> configure(@Nonnull String uniqueId, @Nonnull K configuration) throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException;

    /**
     * Checks, if a connector is present.
     * True if and only if there is a connector entity with the given connectorUniqueId.
     *
     * @param connectorUniqueId Connector unique identifier
     * @return true if the requested connector exists
     */
    boolean connectorExists(@Nullable String connectorUniqueId);

    /**
     * Returns the connector from cache identified by its unique identifier.
     * If such a connector exists also return the validation result.
     *
     * @param <K>               Connector configuration type
     * @param <C>               Conntector type
     * @param connectorUniqueId Unique connector identifier
     * @return {@link ConnectorAndValidationResult} with the connector and the validation result
     * @throws ConnectorNotFoundException              in case, there is no connector with the given unique identifier
     * @throws ConnectorFactoryNotAvailableException
     * @throws ConfigurationFailedException
     */
    @Nonnull
    <C extends Connector<K>, K extends ConnectorConfiguration> ConnectorAndValidationResult<C, K> getConnectorByUniqueId(@Nonnull String connectorUniqueId)
            throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException;

    /**
     * Returns a collection of all connector objects from the connector cache with their validation results.
     * If a connector is not available (has not been configured and put into the cache),
     * no instance for this connector is returned within the collection.
     *
     * Connectors, specific for deletion, are not returned!
     *
     * @return A wrapper object about all (configured) connector with validation messages.
     */
    @Nonnull
    <C extends Connector<K>, K extends ConnectorConfiguration> Collection<ConnectorAndValidationResult<C, K>> getConnectors();

    /**
     * Cleans up the connector in the entities cache that corresponds with the given connectorUniqueId
     * and relaodes it to ensure the next call to {@link #getConnectorByUniqueId(String)} of a connector
     * with that connectorUniqueId will reconfigure it.
     *
     * @param connectorUniqueId The connectorUniqueId of the connector the caller wants to reload
     * @param <K>
     * @param <C>
     * @return Either the reloaded connector and it's validation result or an empty result, if there was no connector with that connectorUniqueId
     * @throws ConnectorNotFoundException
     * @throws ConnectorFactoryNotAvailableException
     * @throws ConfigurationFailedException
     */
    @Nonnull
    <C extends Connector<K>, K extends ConnectorConfiguration> ConnectorAndValidationResult<C, K> reloadConnectorIntoCache(@Nonnull String connectorUniqueId) throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException;

    /**
     * Cleans up the connector's cron job, if the connector's {@link ConnectorConfiguration} defines,
     * that the connector has to be synced currently.
     * If the connector's configuration is not active, i.e. {@link ConnectorConfiguration#isScheduled()} returns false
     * or {@link ConnectorConfiguration#getCronExpression()} is not valid,
     * the connector's cron job will be removed.
     * <br>
     * In other words -- after a call to this method returns, the given connector's
     * cron job (run by {@link de.priritor.usersync.impl.SyncJobRunner}) is scheduled, removed or replaced.
     * This is done on ALL cluster nodes.
     * <p>
     * May be used during initialization or after a configuration
     * change in the connector's configuration {@link ConnectorConfiguration#getCronExpression()}.
     *
     * @param connector the connector whose schedule should be toggled based on its configuration
     */
    void toggleSchedule(@Nonnull Connector<?> connector);

    /**
     * Validates the given connector with respect to given constraints.
     *
     * @param connector
     * @param <K>
     * @return
     */
    @Nonnull
    <K extends ConnectorConfiguration> ValidationResult validate(@Nonnull Connector<K> connector);

    /**
     * Marks the given connector for deletion.
     *
     * @param connectorUniqueId
     * @return true, if the connector was marked for deletion.
     * false, if there is no connector with that uniqueid.
     */
    boolean delete(@Nonnull String connectorUniqueId);

    /**
     * Creates a new unique identifier for a new connector.
     * <p>
     * Make sure to only call this method exactly one times for each new connector and use the
     * result as <code>connectorUid</code> argument in {@link #configure(String, String)}.
     *
     * @return
     */
    String createNewUniqueId();

    /**
     * Is directory with specified <code>directoryId</code> present in the local user management system?
     *
     * @param directoryId
     * @return True directory present; false otherwise
     */
    boolean directoryExists(long directoryId);

    /**
     * Creates a new directory in the local user management system (Jira) and returns its id.
     *
     * @param directoryName Directory name
     * @param description   Directory description
     * @return
     * @throws {@link DirectoryNameExistsAlreadyException}
     */
    long createDirectory(@Nonnull String directoryName, @Nonnull String description) throws DirectoryNameExistsAlreadyException;

    /**
     * Renames the directory.
     *
     * @param directoryId
     * @param newName
     * @param newDescription
     * @throws DirectoryNameExistsAlreadyException
     * @throws DirectoryNotFoundException
     * @throws InvalidOperationException
     * @should throw {@link InvalidOperationException} if directory with given <code>directoryId</code> was not a Jira internal directory
     */
    void renameDirectory(long directoryId, @Nonnull String newName, @Nonnull String newDescription) throws DirectoryNameExistsAlreadyException, DirectoryNotFoundException, InvalidOperationException;

    /**
     * Returns a list of all orphaned directories.
     *
     * @return
     */
    @Nonnull
    List<AtlasUserDirectory> getOrphanedDirectories();

    /**
     * Deletes the directory and all its memberships.
     *
     * @param directoryId
     * @throws {@link       InvalidOperationException}
     * @throws DirectoryNotFoundException
     * @throws AtlasUserOperationFailedException
     * @should throw {@link InvalidOperationException} if directory with given <code>directoryId</code> was not a Jira builtin directory
     */
    void deleteOrphanedDirectory(long directoryId) throws InvalidOperationException, DirectoryNotFoundException, AtlasUserOperationFailedException;

    @Nonnull
    List<LabelValue<String, String>> getAvailableConnectorNamesAndUniqueIds();

    /**
     * Tries to get the unique identifier for connector with that legacyId
     *
     * @param legacyId
     * @return
     */
    @Nullable
    String getConnectorUIDforLegacyId(int legacyId);

    /**
     * Find writable directories.
     *
     * @return the smallest ID of a writable directory or -1 if there is none
     */
    long getFirstWritableDirectoryId();

    /**
     * Unlike getOrphanedDirectories, this is not narrowed to orphaned directories; the result is
     * never null.
     */
    @Nonnull
    List<AtlasUserDirectory> getAllDirectories();

    /**
     * Never null; gives callers direct access to connector storage outside the caching methods of
     * this service.
     */
    @Nonnull
    ConnectorStorageManager getConnectorStorageManager();

    /**
     * Checks for correct directory setup, notifies admin on errors, creates new directory for given <code>connectorUid</code>.
     * If a directory for the given <code>connectorUid</code> was already present in the local user management, it is simply deactivated
     * (used to prevent asssigning more than one connector to the same user framework directory).
     *
     * @param currentDirectoryId Directory id, the returned directory name and directory id should match.
     *                        Throws {@link InvalidOperationException} if not.
     * @param directoryName      Name of the directory, must be unique.
     * @param connectorUid               Uniquely identifies connector connected to directory
     * @return the directory id and directory name of the prepared directory.
     */
    @Nonnull
    DirectoryIdAndName prepareDirectory(long currentDirectoryId, @Nonnull String directoryName, @Nonnull String connectorUid) throws InvalidOperationException;

    /**
     * Creates a unique directory name with the given prefix {@link #getApplicationPrefix()}
     * by adding some unique content after the given prefix {@link #getApplicationPrefix()}.
     *
     * @param directoryName
     * @return a directory name starting with {@link #getApplicationPrefix()}
     */
    @Nonnull
    String makeDirectoryNameUnique(@Nonnull String directoryName) throws InvalidOperationException;

    /**
     * Returns the application prefix to use for a directory associated to a
     * {@link de.priritor.usersync.spi.Connector}.
     *
     * @return the host product's prefix, see {@link de.priritor.atlasuser.api.HostProductProvider#getApplicationPrefix()}
     */
    @Nonnull
    String getApplicationPrefix();

    /**
     * Returns the base url of this application installations.
     * This is the host's canonical base URL, as SAL's {@code ApplicationProperties} gives it.
     *
     * @return the base url
     */
    @Nonnull
    String getBaseUrl();

    /**
     * Returns a boolean saying, if the connector service is initialized ({@link #initUserSyncConnectors()}.
     * @return
     */
    boolean isInitialized();

    /**
     * Loads the connectors from the database, after copying the legacy configurations, and checks their
     * scheduled sync jobs.
     * <p>
     * At least one connnector per available directory is created.
     * Additional directories are deactivated and connectors attached to this directories
     * will be deleted.
     * <p>
     * This method must be invoked only once for this JVM.
     */
    void initUserSyncConnectors();

    /**
     * Never null; exposes the adapter this service uses for the local user management system.
     */
    @Nonnull
    AtlasUserAdapter getAtlasUserAdapter();

    /**
     * Never null; implementations must always provide a notification service.
     */
    @Nonnull
    NotificationService getNotificationService();

    /**
     * Never null; implementations must always provide the registry.
     */
    @Nonnull
    ConnectorFactoryRegistry getConnectorFactoryRegistry();

    /**
     * Never null; implementations must always provide the validator.
     */
    @Nonnull
    AttributeTransformationConfigValidator getAttributeTransformationConfigValidator();

    /**
     * Returns a map of requiredGroups as a key:<Group username> value:< Group Id > collection for a given connectorUid
     * Afterwards filters these requirements via the given {@link RequiredGroupChecker}
     *
     * @param connectorUid of connector for which the group requirements are checked
     * @param checkerHolder containing checker
     * @return a map of groups the connector does not verify
     *
     * @throws ConnectorFactoryNotAvailableException
     * @throws ConfigurationFailedException
     * @throws ConnectorNotFoundException
     * @throws GeneralSyncException
     *
     */
    @Nonnull
    Map<String, String> fetchRequiredConnectorGroups( @Nonnull String connectorUid,
            @Nonnull RequiredGroupCheckerHolder checkerHolder ) throws ConnectorFactoryNotAvailableException,
            ConfigurationFailedException, ConnectorNotFoundException, GeneralSyncException;

}
