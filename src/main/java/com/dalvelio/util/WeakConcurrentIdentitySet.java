package com.dalvelio.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * <p>
 * This is a specialized set of things, meant for holding listeners.
 * It uses a ConcurrentHashSet to store references to objects, where those
 * references are WeakReferences. Thus objects in the collection can be GC'd.
 * </p>
 * <p>
 * <b>Identity:</b><br/>
 * This set uses identity to see if objects are the "same".
 * </p>
 * <p>
 * <b>Concurrent:</b><br/>
 * This set is thread safe.
 * </p>
 * <p>
 * <b>Iteration:</b><br/>
 * Iteration may not represent the exact set of listeners extant at any point
 * in time, since the underlying collection may change at any time. This means
 * that listeners removed during iteration <i>may</i> still be notified.
 *
 * @param <T> Type of thing to store.
 */
public class
        WeakConcurrentIdentitySet<T>
        implements SimpleSet<T> {

    @Override
    public void add(T thing) {
        // Identity hash plus referent comparison make a second add of the same object collide with
        // the stored entry, so duplicates throw rather than being ignored. Entries for collected
        // objects stay until an iteration prunes them.
        boolean didNotContain =
                referenceSet.add(
                        new WeakReferenceWithIdentityEquals<>(thing));
        if (!didNotContain) {
            throw new RuntimeException("Tried to add same thing more than once to the set!");
        }
    }

    @Override
    public void remove(T thing) {
        // A fresh reference finds the stored one because equality compares referents and the hash
        // is the referent's identity hash. Removing an object that is not present does nothing.
        referenceSet.remove(new WeakReferenceWithIdentityEquals<>(thing));
    }


    @SuppressWarnings("unchecked")
    @Override
    public T[] toArray() {
        // Snapshot built by iteration, so it holds only objects still reachable at that moment.
        ArrayList<T> list = new ArrayList<>();
        for (T listener : this) {
            list.add(listener);
        }
        return (T[]) list.toArray();
    }


    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            // Must stay declared before nextItem: field initializers run in order, and
            // findNextValid needs this iterator.
            private final Iterator<WeakReferenceWithIdentityEquals<T>> internalIterator =
                    referenceSet.iterator();
            // Prefetched so that hasNext and next agree even if a referent is collected in
            // between; holding it here keeps a strong reference until it is returned.
            private T nextItem = findNextValid();

            /**
             * A weak reference can become cleared at any time - including _between_
             * a call to hasNext and a call to next. To avoid that problem the
             * iterator internally keeps the next referent ready. Cleared
             * references found on the way are removed from the set.
             *
             * @return Next referent still present, or null if there is none.
             */
            private T findNextValid() {
                T ref = null;
                while (null == ref && internalIterator.hasNext()) {
                    WeakReferenceWithIdentityEquals<T> weakReferenceWithIdentityEquals = internalIterator.next();
                    ref = weakReferenceWithIdentityEquals.get();
                    if (null == ref) {
                        // Pruning goes through the backing set's iterator, so any iteration,
                        // including toArray, also shrinks the set.
                        internalIterator.remove();
                    }
                }
                return ref;
            }

            @Override
            public boolean hasNext() {
                return nextItem != null;
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                T oldNextItem = nextItem;

                nextItem = findNextValid();

                return oldNextItem;
            }

            @Override
            public void remove() {
                // Callers remove through the set's remove(T); this iterator only drops cleared
                // entries itself.
                throw new UnsupportedOperationException("Remove not supported.");
            }
        };
    }

    /**
     * Internal ConcurrentHashSet of the referenced objects.
     */
    protected final Set<WeakReferenceWithIdentityEquals<T>> referenceSet = new ConcurrentHashSet<>();

    /**
     * Weak references need <b>identity</b> and their hashCode has to be consistent
     * even after the reference has been cleared. Manually storing a hash value
     * that's true for the referent allows references to be added into a <i>regular</i>
     * java.util.Set while being weakly held and without a hard reference to the object.
     *
     * @param <T> Type of object referenced.
     */
    protected static class
            WeakReferenceWithIdentityEquals<T>
            extends WeakReference<T> {
        /**
         * Hash of referent, but available after weak referent cleared.
         */
        private final int hash;

        /**
         * Equals and hashCode must be consistent - even with cleared referents present.
         * Therefore the identity hash of the referent is stored up front.
         *
         * @param referent Object this represents a weak reference to.
         */
        public WeakReferenceWithIdentityEquals(T referent) {
            super(referent);
            // Taken while the referent is still reachable, so the hash stays the same after
            // clearing and the entry keeps its place in the hash set.
            hash = System.identityHashCode(referent);
        }

        public WeakReferenceWithIdentityEquals(T referent, ReferenceQueue<? super T> q) {
            super(referent, q);
            hash = System.identityHashCode(referent);
        }

        /**
         * Weak references need <b>identity</b> equality. If the references
         * are both references to the same object THEN equals must be true.
         * A cleared reference is only equal to itself.
         *
         * @param obj object to test equality with.
         * @return true iff both reference same object. Otherwise false.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof WeakReferenceWithIdentityEquals)) {
                return false;
            }
            @SuppressWarnings("unchecked")
            Object otherReferent = ((WeakReferenceWithIdentityEquals) obj).get();
            // Once this referent is cleared, only the same reference object is equal. A live
            // referent is never equal to a cleared one, since the other side then reads null.
            T ourReferent = super.get();
            /*
             * Weak references are fragile - _each_ copy of this can GC at any
             * moment. So careful to not lose reflexive & or symmetric equality
             * consistency.
             */
            return null == ourReferent ? this == obj : ourReferent == otherReferent;
        }

        /**
         * @return A hash code consistent with #equals: the identity hash code
         * of the referent, kept even after the referent has been cleared.
         */
        @Override
        public int hashCode() {
            return hash;
        }
    }

}
