/*
 * Checks cron expressions with a seconds field first: six fields, plus an optional seventh for the
 * year. CronExpressionParser.isValid accepts or rejects the text, and parse(...).next moves a
 * DateTimeTemplate in place to the next fire time strictly after its start, returning false when
 * there is none. StandaloneCronExpressionValidator gives the same answers as epoch milliseconds,
 * with -1 for bad or never-firing expressions. All times are in UTC, so no daylight-saving shifts
 * affect the expected values.
 */
package de.priritor.reconfigure.cronexpressionrest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.priritor.reconfigure.cronexpressionrest.fromscheduler.caesium.cron.parser.CronExpressionParser;
import de.priritor.reconfigure.cronexpressionrest.fromscheduler.caesium.cron.rule.DateTimeTemplate;
import de.priritor.reconfigure.cronexpressionrest.fromscheduler.cron.CronSyntaxException;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

class CronExpressionTest {

  private static final ZoneId UTC = ZoneId.of("UTC");
  /** A Friday. */
  private static final String START = "2024-01-12T10:07:30";

  @Test
  void validAndInvalidExpressions() {
    // Among the accepted forms are ranges that wrap past their end (22-2/2, FRI-MON), padding
    // spaces and lower-case names.
    for (String valid : new String[] {"0 0 * * * ?", "0 0/15 * * * ?", "0 30 2 ? * MON-FRI", "0 0 12 L * ?",
        "0 0 9 LW * ?", "0 0 9 15W * ?", "0 0 10 ? * 6#3", "0 0 10 ? * 6L", "*/20 5,10 8-17 ? jan-mar sun,sat",
        " 0 0 22-2/2 1-10/3 * ? 2030-2040 ", "0 0 0 ? * FRI-MON"}) {
      assertTrue(CronExpressionParser.isValid(valid), valid);
    }
    // Among the rejected forms are: null, empty, five or eight fields, values out of range, '*' or
    // '?' in both day fields, a sixth weekday occurrence, L inside a list, a zero step, unknown
    // names, a year before 1970, a reversed year range, 1-L and a doubled W.
    for (String invalid : new String[] {null, "", "0 0 * * *", "0 0 * * * ? 2030 1", "60 0 * * * ?",
        "0 0 24 * * ?", "0 0 0 32 * ?", "0 0 0 * 13 ?", "0 0 0 ? * 8", "0 0 * * * *", "0 0 * ? * ?",
        "0 0 0 ? * 6#6", "0 0 0 L,1 * ?", "0 0/0 * * * ?", "0 0 0 ? * FOO", "x 0 0 * * ?", "0 0 0 1 1 ? 1969",
        "0 0 0 1 1 ? 2040-2030", "0 0 0 1-L * ?", "0 0 0 15WW * ?"}) {
      assertFalse(CronExpressionParser.isValid(invalid), String.valueOf(invalid));
    }
  }

  @Test
  void nextFireTimes() throws CronSyntaxException {
    // Seconds 0, 20 and 40 fire, so after 10:07:30 the next is 10:07:40.
    assertEquals("2024-01-12T10:07:40", next("*/20 * * * * ?", START));
    // LocalDateTime.toString omits zero seconds, hence "10:15" rather than "10:15:00".
    assertEquals("2024-01-12T10:15", next("0 0/15 * * * ?", START));
    // A start exactly on a fire time skips it, because next is strictly later.
    assertEquals("2024-01-12T10:15", next("0 0/15 * * * ?", "2024-01-12T10:00:00"));
    // The 02:30 Friday time has passed, and Saturday and Sunday are excluded, so the next run is
    // Monday the 15th.
    assertEquals("2024-01-15T02:30", next("0 30 2 ? * MON-FRI", START));
    // 22-2/2 wraps midnight and selects hours 22, 0 and 2.
    assertEquals("2024-01-12T22:00", next("0 0 22-2/2 * * ?", START));
    assertEquals("2024-01-13T02:00", next("0 0 22-2/2 * * ?", "2024-01-13T00:00:00"));
    assertEquals("2024-01-31T12:00", next("0 0 12 L * ?", START));
    // L is the last day of the month, which in leap year 2024 is February 29.
    assertEquals("2024-02-29T12:00", next("0 0 12 L * ?", "2024-01-31T12:00:00"));
    // 31 March 2024 is a Sunday and the 30th a Saturday, so the last weekday is Friday the 29th.
    assertEquals("2024-03-29T09:00", next("0 0 9 LW 3 ?", START));
    // 1 June 2024 is a Saturday; W stays inside the month, so it moves forward to Monday the 3rd.
    assertEquals("2024-06-03T09:00", next("0 0 9 1W 6 ?", START));
    // 15 September 2024 is a Sunday, so the nearest weekday is Monday the 16th.
    assertEquals("2024-09-16T09:00", next("0 0 9 15W SEP ?", START));
    // With Sunday as 1, 6 is Friday; January 2024's Fridays are the 5th, 12th and 19th, so the
    // third is the 19th.
    assertEquals("2024-01-19T10:00", next("0 0 10 ? * 6#3", START));
    assertEquals("2024-01-26T10:00", next("0 0 10 ? * FRIL", START));
    // L alone in the day-of-week field means Saturday, here the 13th.
    assertEquals("2024-01-13T10:00", next("0 0 10 ? * L", START));
    assertEquals("2024-02-29T00:00", next("0 0 0 29 2 ?", START));
    // February 29 comes only in leap years, so after 2024 the next one is 2028.
    assertEquals("2028-02-29T00:00", next("0 0 0 29 2 ?", "2024-02-29T00:00:00"));
    assertEquals("2030-01-01T00:00", next("0 0 0 1 1 ? 2030", START));
    // A year already past and 30 February can never fire; next must answer false within the second
    // rather than search without end.
    assertTimeoutPreemptively(Duration.ofSeconds(1), () -> {
      assertNull(next("0 0 0 ? * * 2001", START));
      assertNull(next("0 0 0 30 2 ?", START));
    });
  }

  @Test
  void standaloneValidator() {
    StandaloneCronExpressionValidator validator = new StandaloneCronExpressionValidator();
    assertFalse(validator.isValid("0 0 * * *"));
    assertEquals(-1L, validator.getNextScheduledSyncAsLong("not a cron"));
    assertEquals(-1L, validator.getNextScheduledSyncAsLong("0 0 0 ? * * 2001"));
    long now = System.currentTimeMillis();
    long next = validator.getNextScheduledSyncAsLong("0 0 * * * ?");
    // The next full hour lies within one hour of now and falls on a whole second.
    assertTrue(next > now && next <= now + 3_600_000L, "next full hour: " + next);
    assertEquals(0L, next % 1000L);
  }

  /** The next fire time after {@code start} (UTC) as ISO local date-time, or null if there is none. */
  private static String next(String expression, String start) throws CronSyntaxException {
    // The local start time is read as UTC so that the expected values do not depend on the
    // machine's time zone.
    Date date = Date.from(LocalDateTime.parse(start).atZone(UTC).toInstant());
    DateTimeTemplate when = new DateTimeTemplate(date, UTC);
    // next changes when in place, so the result is read back from it afterwards.
    if (!CronExpressionParser.parse(expression).next(when)) {
      return null;
    }
    return when.toZonedDateTime().toLocalDateTime().toString();
  }
}
