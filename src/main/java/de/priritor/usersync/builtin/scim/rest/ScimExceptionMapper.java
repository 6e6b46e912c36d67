/*
 * Turns a ScimExceptionWrapper thrown from a SCIM resource into the HTTP error response described
 * by the wrapped ScimException. When the wrapper carries a sync status id that the repository
 * resolves, that sync run is marked partially failed before the response is built. The response
 * itself comes from ScimErrorResponseBuilder, using the SCIM error's status and scimType and the
 * exception message as detail.
 */
package de.priritor.usersync.builtin.scim.rest;

import com.unboundid.scim2.common.exceptions.ResourceNotFoundException;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.messages.ErrorResponse;

import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.builtin.scim.exception.ScimExceptionWrapper;
import de.priritor.usersync.impl.SyncStatusAoProxy;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static de.priritor.commons.util.JSONUtil.asJson;
import static de.priritor.commons.util.StringUtil.isNullOrEmpty;

@Provider
@Component
public class ScimExceptionMapper implements ExceptionMapper<ScimExceptionWrapper> {

    private static final Logger logger = LoggerFactory.getLogger(ScimExceptionMapper.class);
    private final SyncStatusRepository syncStatusRepository;

    @Autowired
    public ScimExceptionMapper(@Nonnull SyncStatusRepository syncStatusRepository) {
        this.syncStatusRepository = syncStatusRepository;
    }

    @Nonnull
    @Override
    public Response toResponse(@Nonnull ScimExceptionWrapper e) {
        final ScimException scimException = e.getScimException();

        // Built once and reused for both the sync status message and the log entry.
        final String errorMessage = "SCIM request failed: " + scimException.getMessage() + ", errorType: " + asJson(scimException.getScimError());
        final Optional<Integer> syncStatusId = e.getSyncStatusId();
        if (syncStatusId.isPresent()) {
            final Optional<SyncStatusAoProxy> optionalSyncStatusAoProxy = syncStatusRepository.get(syncStatusId.get());
            // An id the repository does not know is skipped silently, and the error response is
            // still returned.
            if (optionalSyncStatusAoProxy.isPresent()) {
                final SyncStatusAoProxy syncStatusAoProxy = optionalSyncStatusAoProxy.get();
                syncStatusAoProxy.setSyncStatusResult(SyncStatus.Result.PARTIALLY_FAILED);
                if (logger.isDebugEnabled()) {
                    // The message is recorded on the sync status only when debug logging is on,
                    // while the result is set regardless.
                    syncStatusAoProxy.addMessage(errorMessage);
                }
            }
        }

        final ErrorResponse scimError = scimException.getScimError();

        final ScimErrorResponseBuilder builder = new ScimErrorResponseBuilder().status(scimError.getStatus()).detail(scimException.getMessage());
        // An empty scimType is treated like a missing one and left out of the body.
        if (!isNullOrEmpty(scimError.getScimType())) {
            builder.scimType(scimError.getScimType());
        }
        // Not-found errors are logged only at debug level and every other SCIM error at error
        // level, each with the wrapper as the throwable.
        if (scimException instanceof ResourceNotFoundException) {
            if (logger.isDebugEnabled()) {
                logger.debug(errorMessage, e);
            }
        } else if (logger.isErrorEnabled()) {
            logger.error(errorMessage, e);
        }
        return builder.build();
    }
}
