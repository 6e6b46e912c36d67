package de.priritor.reconfigure.regex.tester;

/**
 * A regex (name) and the id selected when it matches.
 */
public class RegexNameId {
    public String name;
    public int id;
}
