// Stand-in for the Atlassian host API: Active Objects' Entity, not the real one.
package net.java.ao;

import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.PrimaryKey;

/** An entity with the auto-incremented integer primary key {@code ID}. */
public interface Entity extends RawEntity<Integer> {

    @AutoIncrement
    @PrimaryKey("ID")
    int getID();
}
