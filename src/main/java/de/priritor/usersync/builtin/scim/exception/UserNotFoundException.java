package de.priritor.usersync.builtin.scim.exception;

import com.unboundid.scim2.common.exceptions.ResourceNotFoundException;

import javax.annotation.Nonnull;

/**
 * No user with this id in the connector's directory (SCIM 404).
 */
public class UserNotFoundException extends ResourceNotFoundException {

	private static final long serialVersionUID = 1L;

	public UserNotFoundException(@Nonnull String userId) {
		super("User " + userId + " not found");
	}
}
