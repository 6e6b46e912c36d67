// Stand-in for the Atlassian host API: Active Objects' RawEntity, not the real one.
package net.java.ao;

/** An entity with a primary key of type K; setters take effect on {@link #save()}. */
public interface RawEntity<K> {

    void save();
}
