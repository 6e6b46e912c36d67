package de.priritor.reconfigure.cronexpressionrest.fromscheduler.caesium.cron.rule;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.BitSet;
import java.util.function.Predicate;

/**
 * A parsed cron expression: allowed values per field plus a rule for the day (day-of-month and day-of-week).
 * Instances are created by the parser and are immutable.
 */
public class CronExpression {

  private final String expression;
  private final BitSet seconds;
  private final BitSet minutes;
  private final BitSet hours;
  private final Predicate<LocalDate> days;
  private final BitSet months;
  private final BitSet years;

  /**
   * @param days  decides whether a date matches both the day-of-month and the day-of-week field
   * @param years allowed years; the search gives up after the highest one
   */
  public CronExpression(String expression, BitSet seconds, BitSet minutes, BitSet hours, Predicate<LocalDate> days,
      BitSet months, BitSet years) {
    this.expression = expression;
    this.seconds = seconds;
    this.minutes = minutes;
    this.hours = hours;
    this.days = days;
    this.months = months;
    this.years = years;
  }

  /**
   * Moves {@code when} to the first matching time strictly after it (in its local time).
   *
   * @return false, leaving {@code when} unchanged, if no such time exists
   */
  public boolean next(DateTimeTemplate when) {
    LocalDateTime start = when.toLocalDateTime();
    if (start == null) {
      return false;
    }
    LocalDateTime t = start.truncatedTo(ChronoUnit.SECONDS).plusSeconds(1);
    while (true) {
      LocalDate date = t.toLocalDate();
      int year = years.nextSetBit(t.getYear());
      if (year < 0) {
        return false;
      }
      int month = months.nextSetBit(t.getMonthValue());
      int hour = hours.nextSetBit(t.getHour());
      int minute = minutes.nextSetBit(t.getMinute());
      int second = seconds.nextSetBit(t.getSecond());
      if (year != t.getYear()) {
        t = LocalDate.of(year, 1, 1).atStartOfDay();
      } else if (month < 0) {
        t = LocalDate.of(year + 1, 1, 1).atStartOfDay();
      } else if (month != t.getMonthValue()) {
        t = LocalDate.of(year, month, 1).atStartOfDay();
      } else if (!days.test(date) || hour < 0) {
        t = date.plusDays(1).atStartOfDay();
      } else if (hour != t.getHour()) {
        t = date.atTime(hour, 0);
      } else if (minute < 0) {
        t = t.truncatedTo(ChronoUnit.HOURS).plusHours(1);
      } else if (minute != t.getMinute()) {
        t = t.truncatedTo(ChronoUnit.HOURS).withMinute(minute);
      } else if (second < 0) {
        t = t.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1);
      } else if (second != t.getSecond()) {
        t = t.withSecond(second);
      } else {
        when.set(t);
        return true;
      }
    }
  }

  @Override
  public String toString() {
    return expression;
  }
}
