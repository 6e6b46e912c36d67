package de.priritor.reconfigure.cronexpressionrest.fromscheduler.caesium.cron.rule;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import javax.annotation.Nullable;

/**
 * A mutable local date and time (second precision) in a time zone, moved forward by {@link CronExpression#next}.
 */
public class DateTimeTemplate {

  private final ZoneId zone;
  private int year;
  private int month;
  private int day;
  private int hour;
  private int minute;
  private int second;

  public DateTimeTemplate(Date date, ZoneId zone) {
    this.zone = zone;
    set(date.toInstant().atZone(zone).toLocalDateTime());
  }

  public ZoneId getZone() {
    return zone;
  }

  /**
   * @return the local date and time, or null if the fields do not form a valid one
   */
  @Nullable
  LocalDateTime toLocalDateTime() {
    try {
      return LocalDateTime.of(year, month, day, hour, minute, second);
    } catch (DateTimeException e) {
      return null;
    }
  }

  void set(LocalDateTime time) {
    year = time.getYear();
    month = time.getMonthValue();
    day = time.getDayOfMonth();
    hour = time.getHour();
    minute = time.getMinute();
    second = time.getSecond();
  }

  /**
   * @return the fields in this template's zone (local times in a DST gap are moved forward), or null if invalid
   */
  @Nullable
  public ZonedDateTime toZonedDateTime() {
    LocalDateTime local = toLocalDateTime();
    return local == null ? null : ZonedDateTime.of(local, zone);
  }

  @Override
  public String toString() {
    return String.format("%04d-%02d-%02dT%02d:%02d:%02d[%s]", year, month, day, hour, minute, second, zone);
  }
}
