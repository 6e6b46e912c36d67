package de.priritor.reconfigure.regex.tester;

import java.util.ArrayList;
import java.util.List;

/**
 * A value and the regexes and replacements applied to it in turn.
 */
public class RegexAndReplacementTestData {
    public String input;
    public List<RegexAndReplacementLine> regexAndReplacements = new ArrayList<>();

    public static class RegexAndReplacementLine {
        public String regex;
        public String replacement;
    }
}
