package de.priritor.usersync.builtin.groovyconnector;

/**
 * The connector's script did not compile, or is no class extending {@link GroovyConnectorCode} with a no-argument
 * constructor.
 */
public class GroovyScriptCompilationFailedException extends Exception
{
  public GroovyScriptCompilationFailedException(final Throwable cause)
  {
    super(cause instanceof ClassCastException
          ? "The script must define a class extending GroovyConnectorCode"
          : cause.getMessage(), cause);
  }
}
