/*
 * Joins an array of enumerations into one sequence: hasMoreElements moves a shared index past
 * drained ones, and nextElement calls it first, then reads the current one or throws
 * NoSuchElementException.
 */
package jeus.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Gives every element of the first enumeration, then of the next, in order.
 */
public class CompoundEnumeration implements Enumeration {
    private final Enumeration[] enums;
    private int index = 0;

    public CompoundEnumeration(Enumeration[] enums) {
        this.enums = enums;
    }

    public boolean hasMoreElements() {
        // The index only grows, so drained enumerations are not polled again.
        while (index < enums.length) {
            if (enums[index].hasMoreElements()) {
                return true;
            }
            index++;
        }
        return false;
    }

    public Object nextElement() {
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }
        return enums[index].nextElement();
    }
}
