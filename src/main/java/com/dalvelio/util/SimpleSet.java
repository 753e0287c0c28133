package com.dalvelio.util;

import java.util.Iterator;

/**
 * A minimal set supporting add, remove and enumeration of elements.
 */
public interface SimpleSet<T> extends Iterable<T> {

    public void add(T newElement);

    public void remove(T element);
    
    /**
     * The array's runtime element type is left to the implementation, since T is erased.
     */
    public T[] toArray();

    @Override
    public Iterator<T> iterator();
}
