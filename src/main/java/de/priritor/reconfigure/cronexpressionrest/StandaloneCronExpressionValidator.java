/*
 * Checks cron expressions and computes their next run time with a bundled cron parser. isValid
 * delegates to the parser. getNextScheduledSyncAsLong parses the expression, moves a date template
 * starting at the current time to the next matching time, and returns that time in epoch
 * milliseconds.
 */
package de.priritor.reconfigure.cronexpressionrest;

import de.priritor.reconfigure.cronexpressionrest.fromscheduler.caesium.cron.parser.CronExpressionParser;
import de.priritor.reconfigure.cronexpressionrest.fromscheduler.caesium.cron.rule.CronExpression;
import de.priritor.reconfigure.cronexpressionrest.fromscheduler.caesium.cron.rule.DateTimeTemplate;
import de.priritor.reconfigure.cronexpressionrest.fromscheduler.cron.CronSyntaxException;

import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Provides basic cron validation.
 */
@Component
public class StandaloneCronExpressionValidator implements CronExpressionValidator {

  private static final Logger logger = LoggerFactory.getLogger(StandaloneCronExpressionValidator.class);

  public StandaloneCronExpressionValidator() {
  }

  @Override
  public boolean isValid(String cronExpression) {
    return CronExpressionParser.isValid(cronExpression);
  }

  /**
   * Every failure, whether bad syntax, no matching time or a failed conversion, yields -1, so
   * callers must read -1 as "no next run" rather than as a time.
   */
  @Override
  public long getNextScheduledSyncAsLong(String cronString) {
    try {
      CronExpression cron = CronExpressionParser.parse(cronString);
      // The JVM default time zone decides which wall-clock times the cron fields refer to.
      TimeZone timeZone = TimeZone.getDefault();
      DateTimeTemplate when = new DateTimeTemplate(new Date(), timeZone.toZoneId());
      // next moves when in place to a matching time; false means no match was found.
      if (!cron.next(when)) {
        return -1L;
      }

      ZonedDateTime zonedDateTime = when.toZonedDateTime();
      if (zonedDateTime == null) {
        logger.warn("DateTimeTemplate {} could not be converted to ZonedDateTime, returning -1 as next scheduled time", when);
        return -1L;
      }
      return zonedDateTime.toInstant().toEpochMilli();
    } catch (CronSyntaxException e) {
      return -1L;
    }
  }
}
