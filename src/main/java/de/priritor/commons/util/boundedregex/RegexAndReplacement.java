/*
 * Holds a regex and its replacement, read from and written to JSON, and applies a list of them to
 * a string in turn, each output feeding the next. First every regex is compiled once to report the
 * first invalid one. Then each is compiled again and run through a bounded matcher that stops
 * after a fixed time-out. Outcomes come back as a result with a message and an ok flag, not as
 * exceptions.
 */
package de.priritor.commons.util.boundedregex;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A regex and its replacement ({@code $1} refers to groups), applied to the whole value.
 */
public class RegexAndReplacement {

    /** How long one regex may run on one value. */
    public static final long TIMEOUT_MS = 1000;

    @JsonProperty
    public final String regex;
    @JsonProperty
    public final String replacement;

    @JsonCreator
    public RegexAndReplacement(@JsonProperty("regex") String regex, @JsonProperty("replacement") String replacement) {
        this.regex = regex;
        this.replacement = replacement;
    }

    public String getRegex() {
        return regex;
    }

    public String getReplacement() {
        return replacement;
    }

    /**
     * Applies each regex and replacement in turn to the value.
     *
     * @return the transformed value as message, or what went wrong
     */
    @Nonnull
    public static RegexAndReplacementResult apply(@Nullable String value, @Nonnull List<RegexAndReplacement> regexAndReplacements) {
        // Checking first means a bad regex anywhere in the list is reported before any replacement
        // runs.
        RegexAndReplacementResult valid = checkValid(regexAndReplacements);
        if (!valid.isOk()) {
            return valid;
        }
        // A null value is treated as empty, so regexes can still match it and produce output.
        String current = value == null ? "" : value;
        for (RegexAndReplacement regexAndReplacement : regexAndReplacements) {
            try {
                // replaceAll replaces every match in the current value, and a null replacement
                // deletes the matches. For example, regex (\d+) with replacement <$1> turns a1b22
                // into a<1>b<22>.
                current = BoundedRegex.matcher(Pattern.compile(regexAndReplacement.regex), current, TIMEOUT_MS)
                        .replaceAll(regexAndReplacement.replacement == null ? "" : regexAndReplacement.replacement);
            } catch (BoundedRegex.TimeoutRuntimeException e) {
                // A time-out ends the whole chain, and the output of earlier steps is dropped.
                return new RegexAndReplacementResult("The regex " + regexAndReplacement.regex + " took longer than " + TIMEOUT_MS + " ms", false);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                // A replacement that refers to a missing group or ends in a lone backslash fails
                // here, at replacement time, because checkValid only compiles the regexes.
                return new RegexAndReplacementResult("Invalid replacement " + regexAndReplacement.replacement + ": " + e.getMessage(), false);
            }
        }
        return new RegexAndReplacementResult(current, true);
    }

    /**
     * @return whether every regex compiles; the message names the first that does not
     */
    @Nonnull
    public static RegexAndReplacementResult checkValid(@Nullable List<RegexAndReplacement> regexAndReplacements) {
        if (regexAndReplacements == null) {
            return new RegexAndReplacementResult("No regexes given", false);
        }
        for (RegexAndReplacement regexAndReplacement : regexAndReplacements) {
            // Only null is rejected here, so an empty regex string passes the check.
            if (regexAndReplacement.regex == null) {
                return new RegexAndReplacementResult("A regex must not be empty", false);
            }
            try {
                Pattern.compile(regexAndReplacement.regex);
            } catch (PatternSyntaxException e) {
                return new RegexAndReplacementResult("Invalid regex " + regexAndReplacement.regex + ": " + e.getDescription(), false);
            }
        }
        // Success carries an empty message.
        return new RegexAndReplacementResult("", true);
    }
}
