/*
 * Holds two values of any types. Two tuples are equal when both positions are equal by
 * Objects.equals, which allows nulls, and the hash code comes from the same two values.
 */
package de.priritor.commons.util;

import java.util.Objects;

/**
 * An immutable pair.
 */
public class Tuple<L, R> {

    private final L left;
    private final R right;

    public Tuple(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public L left() {
        return left;
    }

    public R right() {
        return right;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tuple && Objects.equals(left, ((Tuple<?, ?>) o).left) && Objects.equals(right, ((Tuple<?, ?>) o).right);
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, right);
    }

    @Override
    public String toString() {
        // Prints as (left, right), e.g. (a, 1).
        return "(" + left + ", " + right + ")";
    }
}
