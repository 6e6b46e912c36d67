package de.priritor.commons.util.boundedregex;

import javax.annotation.Nonnull;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular expressions that give up after a time-out, so that a catastrophic pattern cannot block a thread.
 */
public final class BoundedRegex {

    private BoundedRegex() {
    }

    /**
     * @return whether the whole input matches the regex
     * @throws java.util.regex.PatternSyntaxException if the regex is invalid
     * @throws TimeoutExceededException               if matching takes longer than the time-out
     */
    public static boolean matches(@Nonnull String regex, @Nonnull String input, long timeoutMs) throws TimeoutExceededException {
        Matcher matcher = matcher(Pattern.compile(regex), input, timeoutMs);
        try {
            return matcher.matches();
        } catch (TimeoutRuntimeException e) {
            throw new TimeoutExceededException("Matching the regex " + regex + " took longer than " + timeoutMs + " ms");
        }
    }

    /**
     * @return a matcher whose matching stops with a {@link TimeoutRuntimeException} after the time-out
     */
    @Nonnull
    static Matcher matcher(@Nonnull Pattern pattern, @Nonnull String input, long timeoutMs) {
        return pattern.matcher(new TimedCharSequence(input, System.currentTimeMillis() + timeoutMs));
    }

    static class TimeoutRuntimeException extends RuntimeException {
    }

    /**
     * Checks the deadline on every character the regex engine reads.
     */
    private static class TimedCharSequence implements CharSequence {
        private final CharSequence inner;
        private final long deadline;

        TimedCharSequence(CharSequence inner, long deadline) {
            this.inner = inner;
            this.deadline = deadline;
        }

        @Override
        public char charAt(int index) {
            if (System.currentTimeMillis() > deadline) {
                throw new TimeoutRuntimeException();
            }
            return inner.charAt(index);
        }

        @Override
        public int length() {
            return inner.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return new TimedCharSequence(inner.subSequence(start, end), deadline);
        }

        @Override
        public String toString() {
            return inner.toString();
        }
    }
}
