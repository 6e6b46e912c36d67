package de.priritor.usersync.builtin.scim.exception;

import com.unboundid.scim2.common.exceptions.ScimException;

import de.priritor.usersync.api.SyncStatus;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link ScimException} on its way out of a SCIM resource, with the id of the sync status record of the request
 * (if there was one), so that the exception mapper can mark that record.
 */
public class ScimExceptionWrapper extends Exception {

	private static final long serialVersionUID = 1L;

	@Nonnull
	private final ScimException scimException;
	@Nullable
	private final Integer syncStatusId;

	public ScimExceptionWrapper(@Nonnull ScimException scimException, @Nullable SyncStatus syncStatus) {
		super(scimException.getMessage(), scimException);
		this.scimException = scimException;
		this.syncStatusId = syncStatus == null ? null : syncStatus.getId();
	}

	@Nonnull
	public ScimException getScimException() {
		return scimException;
	}

	@Nonnull
	public Optional<Integer> getSyncStatusId() {
		return Optional.ofNullable(syncStatusId);
	}
}
