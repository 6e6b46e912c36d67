package de.priritor.usersync.spi;

import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;

/**
 * Base of the factories of connectors that authenticate by OAuth 2.
 *
 * @param <T> the connector type
 * @param <C> the configuration type
 */
public abstract class AbstractOAuthConnectorFactory<T extends Connector<C>, C extends OAuthConnectorConfiguration> extends AbstractHTTPConnectorFactory<T, C>
{
	protected AbstractOAuthConnectorFactory(final ConnectorService connectorService, final PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider)
			throws ConnectorFactoryAlreadyRegisteredException
	{
		super(connectorService, platformSpecificConfigDefaultsProvider);
	}
}
