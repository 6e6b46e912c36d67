package de.priritor.usersync.spi;

import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;

/**
 * Base of the factories of connectors that read their users over HTTP.
 *
 * @param <T> the connector type
 * @param <C> the configuration type
 */
public abstract class AbstractHTTPConnectorFactory<T extends Connector<C>, C extends HTTPConnectorConfiguration> extends AbstractConnectorFactory<T, C>
{
	protected AbstractHTTPConnectorFactory(final ConnectorService connectorService, final PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider)
			throws ConnectorFactoryAlreadyRegisteredException
	{
		super(connectorService, platformSpecificConfigDefaultsProvider);
	}
}
