package de.priritor.reconfigure.cronexpressionrest;

/**
 * Validates Quartz-style cron expressions and computes their next fire time.
 */
public interface CronExpressionValidator {

  /**
   * @return true if the expression can be parsed
   */
  boolean isValid(String cronExpression);

  /**
   * @return the next fire time after now in epoch milliseconds, or -1 if the expression is invalid or never fires again
   */
  long getNextScheduledSyncAsLong(String cronString);
}
