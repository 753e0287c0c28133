package com.dalvelio.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe hash set. Its iterators never throw ConcurrentModificationException, may or may
 * not show changes made after they were created, and support remove().
 */
public class ConcurrentHashSet<E> extends AbstractSet<E> {

    private final Set<E> elements = ConcurrentHashMap.newKeySet();

    @Override
    public boolean add(E element) {
        return elements.add(element);
    }

    @Override
    public boolean remove(Object element) {
        return elements.remove(element);
    }

    @Override
    public boolean contains(Object element) {
        return elements.contains(element);
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
