package de.priritor.reconfigure.regex.tester;

/**
 * The result of a regex test: whether and which entry matched.
 */
public class RegexMatchTestResult {
    public boolean matched;
    public String message;
    public int id;
    public int arrayIndex;

    public RegexMatchTestResult(boolean matched, String message, int id, int arrayIndex) {
        this.matched = matched;
        this.message = message;
        this.id = id;
        this.arrayIndex = arrayIndex;
    }
}
