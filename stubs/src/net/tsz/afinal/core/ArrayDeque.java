/*
 * Stand-in for afinal's net.tsz.afinal.core.ArrayDeque, the library's copy of the JDK's
 * ArrayDeque for old Android versions. It is the platform's java.util.ArrayDeque under afinal's
 * name (offer, poll and the rest behave the same).
 */
package net.tsz.afinal.core;

public class ArrayDeque<E> extends java.util.ArrayDeque<E> {

    private static final long serialVersionUID = 1L;

    public ArrayDeque() {
        super();
    }

    public ArrayDeque(int numElements) {
        super(numElements);
    }
}
