package de.priritor.reconfigure.cronexpressionrest.fromscheduler.cron;

/**
 * Thrown when a cron expression cannot be parsed.
 */
public class CronSyntaxException extends Exception {

  private static final long serialVersionUID = 1L;

  public CronSyntaxException(String message) {
    super(message);
  }
}
