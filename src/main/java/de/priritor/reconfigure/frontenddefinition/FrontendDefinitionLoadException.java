/*
 * An unchecked error raised when a frontend definition cannot be loaded; it carries only a
 * message.
 */
package de.priritor.reconfigure.frontenddefinition;

public class FrontendDefinitionLoadException extends RuntimeException {

    public FrontendDefinitionLoadException(String message) {
        super(message);
    }
}
