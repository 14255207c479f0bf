/*
 * Presents exactly one element as a collection whose size is always one and whose iterator yields
 * that element.
 */
package ixvarex.alert;

import java.util.AbstractCollection;
import java.util.Iterator;

import org.jaxen.util.SingleObjectIterator;

public final class SingleObjectCollection<E> extends AbstractCollection<E> {
	private E element;

	public SingleObjectCollection(E element) {
		this.element = element;
	}

    @Override
    public Iterator<E> iterator()
    {
        // A new iterator per call lets each traversal start again from the element.
        return new SingleObjectIterator( element );
    }

    @Override
    public int size()
    {
        return 1;
    }	
}
