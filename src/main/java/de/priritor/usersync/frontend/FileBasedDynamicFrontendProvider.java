package de.priritor.usersync.frontend;

import de.priritor.reconfigure.frontenddefinition.DynamicFragmentProvider;
import de.priritor.reconfigure.frontenddefinition.StringLoader;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides one frontend definition file, a connector type's configuration fields, as the dynamic fragment
 * {@value #CONNECTOR_CONFIGURATION} of the connector edit page ({@code frontend/editConnectorBase.json} includes it
 * by {@code { "includeDynamicFragment": "connectorConfiguration" }}).
 */
public class FileBasedDynamicFrontendProvider implements DynamicFragmentProvider {
    private static final Logger logger = LoggerFactory.getLogger(FileBasedDynamicFrontendProvider.class);

    /** Identifier of the fragment this provider provides. */
    public static final String CONNECTOR_CONFIGURATION = "connectorConfiguration";

    private final String filename;
    private final StringLoader stringLoader;

    /**
     * @param filename the plug-in resource to provide, e.g. {@code frontend/editTestConnector.json}
     */
    public FileBasedDynamicFrontendProvider(@Nonnull String filename) {
        this(filename, StringLoader.create());
    }

    public FileBasedDynamicFrontendProvider(@Nonnull String filename, @Nonnull StringLoader stringLoader) {
        this.filename = filename;
        this.stringLoader = stringLoader;
    }

    /**
     * @return the file's content for {@value #CONNECTOR_CONFIGURATION}; null for other identifiers or if the file is
     * missing
     */
    @Nullable
    @Override
    public String provideFragment(String identifier) {
        if (!CONNECTOR_CONFIGURATION.equals(identifier)) {
            logger.debug("No fragment {}, only {}", identifier, CONNECTOR_CONFIGURATION);
            return null;
        }
        final String content = stringLoader.load(filename);
        if (content == null) {
            logger.warn("Frontend definition {} not found", filename);
        }
        return content;
    }
}
