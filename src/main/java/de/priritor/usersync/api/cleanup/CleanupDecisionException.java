package de.priritor.usersync.api.cleanup;

/**
 * A {@link CleanupDecider} could not decide about a user.
 */
public class CleanupDecisionException extends Exception {

	public CleanupDecisionException(Throwable cause) {
		super(cause);
	}

	public CleanupDecisionException(String message) {
		super(message);
	}
}
