/*
 * Adapts an Iterator of any subtype of E to Iterator<E> by forwarding each call. A null delegate
 * acts as an empty iterator: next() returns null and remove() does nothing.
 */
package org.fenbevo.core.util;

import java.util.Iterator;

public class IteratorProxy<E> implements Iterator<E> {

    private final Iterator<? extends E> it;

    public IteratorProxy(Iterator<? extends E> it) {
        this.it = it;
    }

    @Override
    public boolean hasNext() {
        return it == null ? false : it.hasNext();
    }

    @Override
    public E next() {
        return it == null ? null : it.next();
    }

    @Override
    public void remove() {
        if (it != null) {
            it.remove();
        }
    }

}
