package de.priritor.reconfigure;

/**
 * The request needs a web sudo session (the password confirmed again); mapped to 401.
 */
public class WebSudoRequiredException extends Exception {

    public WebSudoRequiredException() {
        super("Web sudo is required: please confirm your password");
    }
}
