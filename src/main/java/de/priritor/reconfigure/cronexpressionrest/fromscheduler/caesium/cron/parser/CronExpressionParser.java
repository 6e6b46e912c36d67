/*
 * Turns a six- or seven-field cron string into a CronExpression: seconds, minutes, hours, months
 * and years become BitSets of allowed values, while day-of-month and day-of-week each become a
 * date predicate and the two are ANDed. parse checks the field count and the '?' rule, then hands
 * each plain field to values, which splits on commas, matches ELEMENT and expands ranges and
 * steps, using value to turn tokens into numbers. Every syntax error surfaces as
 * CronSyntaxException, and isValid just wraps parse.
 */
package de.priritor.reconfigure.cronexpressionrest.fromscheduler.caesium.cron.parser;

import de.priritor.reconfigure.cronexpressionrest.fromscheduler.caesium.cron.rule.CronExpression;
import de.priritor.reconfigure.cronexpressionrest.fromscheduler.cron.CronSyntaxException;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses Quartz-style cron expressions: {@code sec min hour day-of-month month day-of-week [year]}.
 * Fields take {@code *}, numbers, names (JAN-DEC, SUN-SAT), ranges {@code a-b} (may wrap, except for years),
 * steps ({@code /n} after {@code *}, a value or a range) and comma lists. Exactly one of day-of-month and
 * day-of-week must be {@code ?}. Day-of-month also takes {@code L}, {@code LW} and {@code nW}; day-of-week
 * (1=SUN..7=SAT) takes {@code nL}, {@code n#k} and {@code L} alone (= SAT).
 */
public final class CronExpressionParser {

  /**
   * Groups: 1 is '*', 2 the start token, 3 the optional range end, 4 the optional step of up to
   * four digits; for example '10-50/15' yields 10, 50 and 15.
   */
  private static final Pattern ELEMENT = Pattern.compile("(?:(\\*)|(\\w+)(?:-(\\w+))?)(?:/(\\d{1,4}))?");
  /**
   * Matches 'nW' and 'LW'; the day number is range-checked later by value.
   */
  private static final Pattern NEAREST_WEEKDAY = Pattern.compile("(\\d{1,2}|L)W");
  /**
   * Matches 'nL', where the token before L may be a day name or a number.
   */
  private static final Pattern LAST_WEEKDAY = Pattern.compile("(\\w+)L");
  /**
   * Matches 'n#k'; k is a single digit that parse then limits to 1-5.
   */
  private static final Pattern NTH_WEEKDAY = Pattern.compile("(\\w+)#(\\d)");

  /**
   * Each field's bounds and, for MONTH and DAY_OF_WEEK, names whose list index plus min gives the
   * number, e.g. MAR is 1 + 2 = 3.
   */
  private enum Field {
    SECOND(0, 59, List.of()),
    MINUTE(0, 59, List.of()),
    HOUR(0, 23, List.of()),
    DAY_OF_MONTH(1, 31, List.of()),
    MONTH(1, 12, List.of("JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC")),
    DAY_OF_WEEK(1, 7, List.of("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT")),
    YEAR(1970, 2299, List.of());

    final int min;
    final int max;
    final List<String> names;

    Field(int min, int max, List<String> names) {
      this.min = min;
      this.max = max;
      this.names = names;
    }
  }

  private CronExpressionParser() {
  }

  /**
   * Only CronSyntaxException is caught and turned into false.
   */
  public static boolean isValid(String expression) {
    try {
      parse(expression);
      return true;
    } catch (CronSyntaxException e) {
      return false;
    }
  }

  public static CronExpression parse(String expression) throws CronSyntaxException {
    if (expression == null || expression.isBlank()) {
      throw new CronSyntaxException("Empty cron expression");
    }
    // Upper-casing makes names and the L, W and # forms case-insensitive; splitting on runs of
    // whitespace tolerates several spaces between fields.
    String[] f = expression.trim().toUpperCase(Locale.ROOT).split("\\s+");
    if (f.length != 6 && f.length != 7) {
      throw new CronSyntaxException("Expected 6 or 7 fields but got " + f.length + ": " + expression);
    }
    // True when both fields or neither are '?', and either case is rejected.
    if (f[3].equals("?") == f[5].equals("?")) {
      throw new CronSyntaxException("Exactly one of day-of-month and day-of-week must be '?': " + expression);
    }
    Predicate<LocalDate> dayOfMonth = dayOfMonth(f[3]);
    Predicate<LocalDate> dayOfWeek = dayOfWeek(f[5]);
    // A missing year field means every year from 1970 to 2299. The stored text is the trimmed
    // input, not the upper-cased copy.
    return new CronExpression(expression.trim(), values(f[0], Field.SECOND), values(f[1], Field.MINUTE),
        values(f[2], Field.HOUR), dayOfMonth.and(dayOfWeek), values(f[4], Field.MONTH),
        values(f.length == 7 ? f[6] : "*", Field.YEAR));
  }

  private static Predicate<LocalDate> dayOfMonth(String field) throws CronSyntaxException {
    if (field.equals("?")) {
      return d -> true;
    }
    if (field.equals("L")) {
      // The last day of each month, e.g. 29 in February 2024 and 30 in April.
      return d -> d.getDayOfMonth() == d.lengthOfMonth();
    }
    Matcher m = NEAREST_WEEKDAY.matcher(field);
    if (m.matches()) {
      // 0 marks 'LW' and is resolved per month to its last day, since month lengths differ.
      int day = m.group(1).equals("L") ? 0 : value(m.group(1), Field.DAY_OF_MONTH);
      return d -> {
        int target = day == 0 ? d.lengthOfMonth() : day;
        // Months shorter than the target day never match, so '31W' skips April rather than moving
        // to the 30th.
        return target <= d.lengthOfMonth() && d.getDayOfMonth() == nearestWeekday(d.withDayOfMonth(target));
      };
    }
    BitSet days = values(field, Field.DAY_OF_MONTH);
    // Bits are indexed by the day number itself, 1 to 31.
    return d -> days.get(d.getDayOfMonth());
  }

  /** The weekday in the same month closest to the given date. */
  private static int nearestWeekday(LocalDate date) {
    int day = date.getDayOfMonth();
    // Saturday moves back to Friday, except on the 1st where it moves forward to Monday the 3rd;
    // Sunday moves to Monday, except on the month's last day where it moves back to Friday.
    switch (date.getDayOfWeek()) {
      case SATURDAY:
        return day == 1 ? 3 : day - 1;
      case SUNDAY:
        return day == date.lengthOfMonth() ? day - 2 : day + 1;
      default:
        return day;
    }
  }

  private static Predicate<LocalDate> dayOfWeek(String field) throws CronSyntaxException {
    if (field.equals("?")) {
      return d -> true;
    }
    Matcher last = LAST_WEEKDAY.matcher(field);
    if (last.matches()) {
      int dow = value(last.group(1), Field.DAY_OF_WEEK);
      // The last such weekday is one within the month's final seven days, e.g. day 25 or later in
      // a 31-day month.
      return d -> dayOfWeek(d) == dow && d.getDayOfMonth() + 7 > d.lengthOfMonth();
    }
    Matcher nth = NTH_WEEKDAY.matcher(field);
    if (nth.matches()) {
      int dow = value(nth.group(1), Field.DAY_OF_WEEK);
      int n = Integer.parseInt(nth.group(2));
      // Five is the most times a weekday can occur in one month.
      if (n < 1 || n > 5) {
        throw new CronSyntaxException("Occurrence after '#' must be 1-5: " + field);
      }
      // Days 1-7 are occurrence 1, days 8-14 occurrence 2, and so on; day 15 gives (15 - 1) / 7 +
      // 1 = 3.
      return d -> dayOfWeek(d) == dow && (d.getDayOfMonth() - 1) / 7 + 1 == n;
    }
    // A lone 'L' has no token before it, so LAST_WEEKDAY does not match it and it is mapped to
    // Saturday here.
    BitSet days = values(field.equals("L") ? "SAT" : field, Field.DAY_OF_WEEK);
    return d -> days.get(dayOfWeek(d));
  }

  /** Quartz numbering: 1=SUN..7=SAT. */
  private static int dayOfWeek(LocalDate date) {
    // java.time numbers MON=1 to SUN=7; taking mod 7 and adding 1 gives SUN 7 % 7 + 1 = 1, MON 2
    // and SAT 6 + 1 = 7.
    return date.getDayOfWeek().getValue() % 7 + 1;
  }

  private static BitSet values(String field, Field type) throws CronSyntaxException {
    BitSet set = new BitSet();
    // The number of values in the field, used both as the step limit and as the modulus for
    // wrapping ranges, e.g. 24 for hours.
    int size = type.max - type.min + 1;
    // Limit -1 keeps empty parts, so '1,,2' or a trailing comma fails ELEMENT instead of being
    // skipped.
    for (String part : field.split(",", -1)) {
      Matcher m = ELEMENT.matcher(part);
      if (!m.matches()) {
        throw new CronSyntaxException("Invalid " + type + " element '" + part + "'");
      }
      boolean all = m.group(1) != null;
      int from = all ? type.min : value(m.group(2), type);
      // A start with a step but no end runs to the field maximum, e.g. '5/15' in minutes means
      // 5-59 stepping 15; a lone value gives from equal to to.
      int to = all || m.group(3) == null && m.group(4) != null ? type.max
          : m.group(3) == null ? from : value(m.group(3), type);
      int step = m.group(4) == null ? 1 : Integer.parseInt(m.group(4));
      if (step < 1 || step > size) {
        throw new CronSyntaxException("Invalid " + type + " step in '" + part + "'");
      }
      // Other fields may wrap, e.g. hours '22-2', but years have no cycle to wrap around.
      if (to < from && type == Field.YEAR) {
        throw new CronSyntaxException("Invalid year range '" + part + "'");
      }
      // floorMod gives the span even when the range wraps: hours 22-2 give (2 - 22) mod 24 = 4, so
      // k runs 0 to 4 and sets 22, 23, 0, 1 and 2.
      for (int k = 0; k <= Math.floorMod(to - from, size); k += step) {
        set.set(type.min + (from - type.min + k) % size);
      }
    }
    return set;
  }

  private static int value(String token, Field type) throws CronSyntaxException {
    int index = type.names.indexOf(token);
    // Names are tried first, then up to four digits; anything else becomes -1 and fails the range
    // check.
    int value = index >= 0 ? type.min + index : token.matches("\\d{1,4}") ? Integer.parseInt(token) : -1;
    if (value < type.min || value > type.max) {
      throw new CronSyntaxException("Invalid " + type + " value '" + token + "'");
    }
    return value;
  }
}
