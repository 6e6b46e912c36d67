package de.priritor.usersync.api.cleanup;

/**
 * What happens to a user of the connector's directory who was not synced in the last sync run.
 */
public enum CleanupBehaviour {
	/** Delete the user. */
	DELETE,
	/** Deactivate the user. */
	DISABLE,
	/** Deactivate the user and replace name, e-mail and full name with random values; the user's attributes stay. */
	ANONYMIZE_REVERSIBLE,
	/** Leave the user as it is (group assignments may still be removed). */
	NONE
}
