package de.priritor.reconfigure.regex.tester;

import java.util.ArrayList;
import java.util.List;

/**
 * A request header (name and value) and the lines it is tested against.
 */
public class RegexNameValueIdTestData {
    public String name;
    public String value;
    public List<RegexNameValueId> lines = new ArrayList<>();
}
