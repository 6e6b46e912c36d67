/*
 * Runs the shared gatekeeping for the SCIM REST endpoints before any endpoint logic executes.
 * handleScimRequest calls checkPrivilegesAndGetConnectorAndSyncStatus, which loads the connector
 * by id, checks the license, the caller's IP range and authentication, and optionally reuses or
 * creates a sync status record. Only then does it call the subclass's ScimRequestHandler. The
 * connector must be loaded first because the IP and authentication settings come from its
 * configuration. A ScimException raised at any stage is rethrown as a ScimExceptionWrapper that
 * carries whatever sync status was known at that point.
 */
package de.priritor.usersync.builtin.scim.rest;

import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.ForbiddenException;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.exceptions.ServerErrorException;
import com.unboundid.scim2.common.exceptions.UnauthorizedException;

import de.priritor.commons.license.LicenseChecker;
import de.priritor.commons.license.LicenseStatus;
import de.priritor.commons.net.IPRangeChecker;
import de.priritor.commons.task.api.Task;
import de.priritor.commons.util.StringUtil;
import de.priritor.commons.util.Tuple;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.builtin.scim.ScimConnector;
import de.priritor.usersync.builtin.scim.ScimConnectorConfiguration;
import de.priritor.usersync.builtin.scim.ScimConnectorFactory;
import de.priritor.usersync.builtin.scim.exception.ScimExceptionWrapper;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

public abstract class AbstractResource {

	/**
	 * Parameter names that subclasses bind in their JAX-RS path and query annotations, so that
	 * every resource reads the same keys.
	 */
	protected static final String PATH_PARAM_ID = "id";
	protected static final String PATH_PARAM_CONNECTOR_ID = "connectorId";

	protected static final String QUERY_PARAM_ATTRIBUTES = "attributes";
	protected static final String QUERY_PARAM_EXCLUDE_ATTRIBUTES = "excludedAttributes";
	protected static final String QUERY_PARAM_FILTER = "filter";
	protected static final String QUERY_PARAM_START_INDEX = "startIndex";
	protected static final String QUERY_PARAM_COUNT = "count";
	/**
	 * Attached to the responses that subclasses build, so clients and intermediaries neither cache
	 * nor reuse SCIM results.
	 */
	public static final CacheControl ccNoCache = CacheControl.valueOf("no-cache, no-store, must-revalidate");

	/**
	 * A subclass supplies this as a lambda, and it is invoked only after every check in
	 * checkPrivilegesAndGetConnectorAndSyncStatus has passed.
	 */
	@FunctionalInterface
	public interface ScimRequestHandler {

		/**
		 * Handles a SCIM request for the loaded connector after the request has been
		 * checked.
		 * @param scimConnector The loaded SCIM Connector
		 * @param syncStatusFacade The SyncStatus object created for this request
		 * @return The REST Response
		 * @throws ScimException Processing error
		 */
		Response execute(@Nonnull ScimConnector scimConnector, @Nonnull SyncStatusFacade syncStatusFacade) throws ScimException;
	}

	private final ConnectorService connectorService;
	private final PrivilegeChecker privilegeChecker;
	private final LicenseChecker licenseChecker;
	/**
	 * Source of the per-connector sync records that are reused or created when a request asks for
	 * them.
	 */
	private final SyncStatusRepository syncStatusRepository;

	protected AbstractResource(@Nonnull ConnectorService connectorService, @Nonnull PrivilegeChecker privilegeChecker,
			@Nonnull LicenseChecker licenseChecker, @Nonnull SyncStatusRepository syncStatusRepository) {
		this.connectorService = connectorService;
		this.privilegeChecker = privilegeChecker;
		this.licenseChecker = licenseChecker;
		this.syncStatusRepository = syncStatusRepository;
	}

	/**
	 * Create SyncStatus, check user permissions and load connector instance. This
	 * MUST be done in this method (and only here) because here we make sure that
	 * the request is authenticated.
	 *
	 * @param request   The HTTP Servlet Request object
	 * @param connectorId The Connector ID for which the active user should be used (may be null)
	 * @param createOrUpdateSyncStatus Whether a new sync record should be fetched or create if it doesn't exist/is outdated
	 * @return A Connector instance and the SyncStatusFacade accosiated with this connector
	 * @throws ScimExceptionWrapper Wrapped exception containing only the error status
	 */
	@Nonnull
	private Tuple<ScimConnector, SyncStatusFacade> checkPrivilegesAndGetConnectorAndSyncStatus(
			@Nonnull HttpServletRequest request, @Nullable String connectorId, boolean createOrUpdateSyncStatus) throws ScimExceptionWrapper {
		// Starts as the null facade so the catch block has a facade to read a status from, even
		// when a check fails before any record has been chosen.
		SyncStatusFacade syncStatusFacade = SyncStatusFacade.nullFacade();
		try {
			ScimConnector scimConnector = loadConnector(connectorId);

			LicenseStatus licenseStatus = licenseChecker.checkLicense();
			if (!licenseStatus.isLicensed()) {
				throw new ForbiddenException("User Sync is not licensed");
			}

			checkIPRange(request, scimConnector);

			// BASIC requires the caller to pass the system-admin privilege check, and TOKEN
			// compares the bearer header against the configured token. Any other method is
			// rejected as unauthorized.
			switch(scimConnector.getConfiguration().getAuthMethod()) {
				case BASIC: verifySysAdminPermission(request); break;
				case TOKEN: validateBearerToken(request, scimConnector.getConfiguration().getToken()); break;
				default: throw new UnauthorizedException("Invalid authentication method");
			}

			if (createOrUpdateSyncStatus) {
				SyncStatus syncStatus = syncStatusRepository.getLast(scimConnector.getUniqueId());
				// The configured age is in minutes. For example, 30 becomes 30 * 60 * 1000 =
				// 1,800,000 ms, and the long literals keep the product in long arithmetic.
				long intervalInMilliseconds = scimConnector.getConfiguration().getMaxSyncResultAge() * 60L * 1000L;
				// The last record is reused while it is young enough. With a 30-minute window, a
				// record created 10 minutes ago is reused, while one created 31 minutes ago, or no
				// record at all, leads to a new one.
				if (syncStatus != null && (new Date().getTime() - syncStatus.getCreatedTime()) <= intervalInMilliseconds) {
					syncStatusFacade = syncStatus.facade();
				} else {
					if (syncStatus != null) {
						// The outdated record is marked DONE before its replacement is created, so
						// it no longer shows as the one that is listening.
						syncStatus.setStatus(Task.Status.DONE);
					}
					syncStatus = syncStatusRepository.create(scimConnector.getUniqueId(), false, false);
					syncStatus.setStatus(Task.Status.LISTENING);
					syncStatusFacade = syncStatus.facade();
					// Old records for this connector are trimmed with the configured resultsToKeep
					// count, only after the new record exists.
					syncStatusRepository.cleanup(scimConnector.getUniqueId(), scimConnector.getConfiguration().getResultsToKeep());
				}
			}
			return new Tuple<>(scimConnector, syncStatusFacade);
		} catch (ScimException e) {
			// The wrapper carries the status of the record selected before the failure, which lets
			// the error be tied to this request's sync record.
			throw new ScimExceptionWrapper(e, syncStatusFacade.getSyncStatus());
		}
	}

	private void checkIPRange(@Nonnull HttpServletRequest request, @Nonnull ScimConnector scimConnector) throws ForbiddenException {
		ScimConnectorConfiguration config = scimConnector.getConfiguration();
		// Checking for an empty list first skips the range lookup entirely when no restriction is
		// configured.
		if (config.getAllowedIPs().isEmpty()) {
			// An empty list means no range restrictions.
			return;
		}
		// The real-IP header name and the trusted proxy addresses are passed only when reverse
		// proxy support is enabled, and null otherwise.
		if (!IPRangeChecker.isInRange(request, config.getAllowedIPs(),
				config.isReverseProxySupportEnabled() ? config.getRealIpAddressHeaderName() : null,
				config.isReverseProxySupportEnabled() ? config.getTrustedReverseProxyIpAddresses() : null)) {
			throw new ForbiddenException("Request coming from an invalid IP or IP range");
		}
	}

	/**
	 * Check if the given {@link HttpServletRequest} comes from a system administrator.
	 */
	private void verifySysAdminPermission(@Nonnull HttpServletRequest request) throws ForbiddenException {
		try {
			privilegeChecker.checkSysAdmin(request);
		} catch (InsufficientUserPrivilegeException e) {
			// Turns a privilege failure into a SCIM 403 and keeps the original message and cause.
			throw new ForbiddenException(e.getMessage(), null, e);
		}
	}

	private void validateBearerToken(@Nonnull HttpServletRequest request, @Nonnull String tokenFromConfig)
			throws UnauthorizedException {
		String authorizationHeader = request.getHeader("Authorization");
		String valuePrefix = "Bearer ";

		// A missing header and an empty header get the same 401 as a header with the wrong scheme.
		if (StringUtil.isNullOrEmpty(authorizationHeader)) {
			throw new UnauthorizedException("The request did not contain a valid bearer token");
		} else if (!authorizationHeader.startsWith(valuePrefix)) {
			throw new UnauthorizedException("The request did not contain a valid bearer token");
		}

		// Everything after the prefix is the token. For example, "Bearer abc" yields "abc", which
		// must equal the configured token exactly.
		String receivedToken = authorizationHeader.substring(valuePrefix.length());
		if (!tokenFromConfig.equals(receivedToken)) {
			throw new UnauthorizedException("Invalid bearer token");
		}
	}

	/**
	 * Get the SCIM Connector instance with the given connectorId.
	 *
	 */
	@Nonnull
	private ScimConnector loadConnector(@Nullable String connectorId)
			throws BadRequestException, ServerErrorException {
		// A null or empty id is rejected with 400 before the connector service is asked.
		if (connectorId == null || connectorId.isEmpty()) {
			throw BadRequestException.invalidValue("Undefined connectorId");
		}
		Connector<? extends ConnectorConfiguration> connector;
		try {
			// An unknown id maps to 400. Factory or configuration problems map to 500, and their
			// cause is kept.
			connector = this.connectorService.getConnectorByUniqueId(connectorId).getConnector();
		} catch (ConnectorNotFoundException e) {
			throw BadRequestException.invalidValue("Unknown connectorId");
		} catch (ConnectorFactoryNotAvailableException e) {
			throw new ServerErrorException("Connector factory not available", null, e);
		} catch (ConfigurationFailedException e) {
			throw new ServerErrorException("Unable to load connector configuration", null, e);
		}

		// Only SCIM connectors are accepted. Any other connector type gets a 400 that names its
		// type and the expected one.
		if (connector instanceof ScimConnector) {
			return (ScimConnector)connector;
		}
		throw BadRequestException.invalidValue("Connector is of type " + connector.getTypeDisplayName() +
				", but " + ScimConnectorFactory.NAME + " was expected.");
	}

	@Nonnull
	protected Response handleScimRequest(@Nonnull HttpServletRequest request, @Nullable String connectorId,
										 @Nonnull ScimRequestHandler function) throws ScimExceptionWrapper {
		// This short form always asks for a sync record to be reused or created, whereas
		// GroupResource's GET handlers call the longer form with false.
		return handleScimRequest(request, connectorId, true, function);
	}

	/**
	 * Wrapper for accessing scim resources. This checks the request, loads the connector
	 * and passes it together with its SyncStatusFacade to the function.
	 *
	 * @return The output of the function
	 */
	@Nonnull
	protected Response handleScimRequest(@Nonnull HttpServletRequest request, @Nullable String connectorId,
				  		boolean createOrUpdateSyncStatus, @Nonnull ScimRequestHandler function) throws ScimExceptionWrapper {
		// Declared outside the try block so that the catch can attach the request's sync status
		// once set-up has produced one.
		SyncStatus syncStatus = null;
		try {
			Tuple<ScimConnector, SyncStatusFacade> connectorAndSyncStatus = checkPrivilegesAndGetConnectorAndSyncStatus(request, connectorId, createOrUpdateSyncStatus);
			SyncStatusFacade syncStatusFacade = connectorAndSyncStatus.right();
			syncStatus = syncStatusFacade.getSyncStatus();
			// The handler receives the connector and facade in the same order as the
			// ScimRequestHandler signature, and its Response is returned unchanged.
			return function.execute(connectorAndSyncStatus.left(), syncStatusFacade);
		} catch (ScimException e) {
			throw new ScimExceptionWrapper(e, syncStatus);
		}
	}

}
