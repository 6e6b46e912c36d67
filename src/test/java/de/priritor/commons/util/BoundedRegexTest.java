/*
 * Checks BoundedRegex.matches, which matches a whole input against a regex within a time limit and
 * throws TimeoutExceededException when the limit runs out. Checks also RegexAndReplacement.apply,
 * which runs a list of regex replacements one after another and reports an invalid pattern in its
 * result instead of throwing.
 */
package de.priritor.commons.util;

import de.priritor.commons.util.boundedregex.BoundedRegex;
import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import de.priritor.commons.util.boundedregex.RegexAndReplacementResult;
import de.priritor.commons.util.boundedregex.TimeoutExceededException;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.regex.PatternSyntaxException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BoundedRegexTest {

    @Test
    void aCatastrophicRegexStopsAtItsTimeout() throws Exception {
        assertTrue(BoundedRegex.matches(".*\\.example\\.com", "mail.example.com", 100));
        // The pattern must cover the whole input, so a trailing ".evil" makes the match fail.
        assertFalse(BoundedRegex.matches("example\\.com", "example.com.evil", 100));
        assertThrows(PatternSyntaxException.class, () -> BoundedRegex.matches("(", "x", 100));

        long start = System.currentTimeMillis();
        // (.*a){20} can never match 60 a's followed by "!", and backtracking tries a vast number
        // of splits; the elapsed-time check proves the limit actually stopped the work well within
        // 5 seconds.
        assertThrows(TimeoutExceededException.class, () -> BoundedRegex.matches("(.*a){20}", "a".repeat(60) + "!", 200));
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    void replacementsApplyInTurnAndInvalidRegexesAreReported() {
        // The first rule cuts "@Example.com" to leave "John.Doe", and the second rule sees that
        // output and swaps the two words into "Doe, John".
        RegexAndReplacementResult result = RegexAndReplacement.apply("John.Doe@Example.com",
                List.of(new RegexAndReplacement("@.*", ""), new RegexAndReplacement("(\\w+)\\.(\\w+)", "$2, $1")));
        assertTrue(result.isOk());
        assertEquals("Doe, John", result.message);

        // An unclosed "[" is not thrown as an exception: the result is not ok and its message
        // names the pattern.
        RegexAndReplacementResult invalid = RegexAndReplacement.apply("x", List.of(new RegexAndReplacement("[", "")));
        assertFalse(invalid.isOk());
        assertTrue(invalid.message.contains("["));
    }
}
