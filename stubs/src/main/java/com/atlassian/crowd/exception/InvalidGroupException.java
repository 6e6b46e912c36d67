// Stand-in for the Atlassian host API: Crowd's InvalidGroupException.
package com.atlassian.crowd.exception;

/** Thrown when the group cannot be added (e.g. the directory has one of the name already). */
public class InvalidGroupException extends CrowdException {

    public InvalidGroupException(String message) {
        super(message);
    }
}
