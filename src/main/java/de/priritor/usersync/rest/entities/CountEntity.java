package de.priritor.usersync.rest.entities;

/**
 * How many items an operation touched.
 */
public class CountEntity {
    private final int count;

    public CountEntity(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
