package de.priritor.usersync.builtin.scim.exception;

import com.unboundid.scim2.common.exceptions.ResourceNotFoundException;

import javax.annotation.Nonnull;

/**
 * No group with this name in the connector's directory, or one hidden from SCIM (SCIM 404).
 */
public class GroupNotFoundException extends ResourceNotFoundException {

	private static final long serialVersionUID = 1L;

	public GroupNotFoundException(@Nonnull String groupName) {
		super("Group " + groupName + " not found");
	}
}
