// Stand-in for the Atlassian host API: Active Objects' DBParam, not the real one.
package net.java.ao;

/** A column value for {@code ActiveObjects.create}. */
public class DBParam {

    private final String field;
    private final Object value;

    public DBParam(String field, Object value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }
}
