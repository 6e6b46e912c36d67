/*
 * An input value and the name and id entries it is tested against; the list starts out empty.
 */
package de.priritor.reconfigure.regex.tester;

import java.util.ArrayList;
import java.util.List;

public class RegexNameIdTestData {
    public String input;
    public List<RegexNameId> nameId = new ArrayList<>();
}
