package de.priritor.reconfigure.regex.tester;

/**
 * A header name, a regex for its value and the id selected when it matches.
 */
public class RegexNameValueId {
    public String name;
    public String value;
    public int id;
}
