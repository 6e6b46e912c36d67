package de.priritor.commons.util.boundedregex;

/**
 * A regular expression ran longer than its time-out.
 */
public class TimeoutExceededException extends Exception {

    public TimeoutExceededException(String message) {
        super(message);
    }
}
