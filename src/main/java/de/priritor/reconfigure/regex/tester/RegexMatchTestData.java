/*
 * A mutable holder with getters and setters for the input, a query-string flag and a list of
 * entries to test against.
 */
package de.priritor.reconfigure.regex.tester;

import java.util.ArrayList;
import java.util.List;

/**
 * A URL and the regexes it is tested against.
 */
public class RegexMatchTestData {
    private String input;
    private boolean includeQueryString;
    /**
     * Starts as an empty list, so a fresh instance never returns null here; setInputList stores
     * the list it is given, not a copy, and may replace it with null.
     */
    private List<String> inputList = new ArrayList<>();

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public boolean isIncludeQueryString() {
        return includeQueryString;
    }

    public void setIncludeQueryString(boolean includeQueryString) {
        this.includeQueryString = includeQueryString;
    }

    public List<String> getInputList() {
        return inputList;
    }

    public void setInputList(List<String> inputList) {
        this.inputList = inputList;
    }
}
