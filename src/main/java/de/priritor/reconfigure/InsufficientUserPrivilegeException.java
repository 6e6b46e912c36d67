package de.priritor.reconfigure;

/**
 * The user of a request is missing or lacks the privilege required; mapped to 403.
 */
public class InsufficientUserPrivilegeException extends Exception {

    private InsufficientUserPrivilegeException(String message) {
        super(message);
    }

    public static InsufficientUserPrivilegeException noUserid() {
        return new InsufficientUserPrivilegeException("No user is logged in");
    }

    public static InsufficientUserPrivilegeException insufficientPrivilege(String username) {
        return new InsufficientUserPrivilegeException("The user " + username + " has insufficient privileges");
    }
}
