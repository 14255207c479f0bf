/*
 * Implements an immutable singly linked list as a chain of cells. Each cell holds one element and
 * the list of the remaining elements, and the chain ends at the shared EmptyList instance. The
 * static make methods build a chain from an array or a java.util.List, and reverse builds a new
 * chain by prepending cells. length, nth and equals walk the rest links until they reach the empty
 * list.
 */
package emds.util;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Standard implementation of {@link OneWayList}.
 *
 */
public class ListImpl<T>
    implements OneWayList<T>
{

    @Override
    public Iterator<T> iterator()
    {
        Iterator<T> it = new Iterator<T>() {
            // The iterator keeps its own list reference and moves it to rest on each next call, so
            // iterating never changes the cells themselves.
            OneWayList<T> list = ListImpl.this;

            @Override
            public boolean hasNext()
            {
                return !list.isEmpty();
            }

            @Override
            public T next()
            {
                T result = list.first();
                list = list.rest();
                return result;
            }

            @Override
            public void remove()
            {
                throw new UnsupportedOperationException("OneWayList.iterator does not support remove");
            }
        };

        return it;
    }

    private static <T> OneWayList<T> make(int index, T[] args)
    {
        if (index >= args.length) {
            return EmptyList.getInstance();
        } else {
            // The rest is built first and the cell is created last, so each element adds one level
            // of recursion.
            return new ListImpl<T>(args[index], make(index + 1, args));
        }
    }

    /**
     * To make a new list
     * @param args can contain multiple parameters
     * @return the created list.
     */
    public static <T> OneWayList<T> make(T... args)
    {
        if (args.length == 0) {
            return EmptyList.getInstance();
        } else {
            // Index 0 goes into the head cell, so the recursive helper starts at index 1.
            return new ListImpl<T>(args[0], make(1,args));
        }
    }

    /**
     * To make a new list from the elements of the given list, starting at index.
     * @param index
     * @param args
     * @return the created list.
     */
    public static <T> OneWayList<T> make(int index, List<T> args)
    {
        // An index at or past the end gives the empty list. For example, make(3, list) on a
        // three-element list returns EmptyList.
        if (index >= args.size()) {
            return EmptyList.getInstance();
        } else {
            return new ListImpl<T>(args.get(index), make(index + 1, args));
        }
    }

    /**
     * Create a new reverted list.
     * @param <T>
     * @param list
     * @return
     */
    public static <T> OneWayList<T> reverse(OneWayList<T> list)
    {
    	OneWayList<T> result = EmptyList.<T>getInstance();
        
    	for(; !list.isEmpty(); list = list.rest())
    	{
    		// Prepending each element reverses the order. For example, [a,b,c] becomes c, then b
    		// before it, then a before that, giving [c,b,a].
    		result = new ListImpl<T>(list.first(), result);
    	}
    	
    	return result;
    }

    /**
     * Check whether a given value is contained in the list.
     * @param list
     * @param value
     * @return
     */
    public static <T> boolean contains(OneWayList<T> list, T value)
    {
    	for(T item: list)
    	{
    		if(item.equals(value))
    		{
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    private T first;

    private OneWayList<T> rest;


    /**
     *
     * @param first
     * @param rest
     */
    public ListImpl(T first, OneWayList<T> rest)
    {
        this.first = first;
        // A null rest is replaced by the empty list, so rest() never returns null and the
        // recursion in length and nth stops at EmptyList.
        if( rest == null) rest = EmptyList.getInstance();
        this.rest = rest;
    }

    @Override
    public T first()
    {
        return this.first;
    }

    /**
     *
     * @param index
     * @return
     * @throws NoSuchElementException
     */
    @Override
    public T nth(int index)
        throws NoSuchElementException
    {
        if (index < 0) {
            throw new IndexOutOfBoundsException("negative index is not allowed");
        } else if (index == 0) {
            return this.first;
        } else {
            // Each step moves one cell down and lowers the index by one, so nth(2) returns the
            // first element of rest.rest.
            return this.rest.nth(index - 1);
        }
    }

    @Override
    public boolean isEmpty()
    {
        return false;
    }

    @Override
    public int length()
    {
        return 1 + this.rest.length();
    }

    @Override
    public OneWayList<T> rest()
    {
        return this.rest;
    }

    @Override
    public boolean equals(Object other)
    {
        if (other instanceof ListImpl) {
            // Elements are compared pairwise. A null element in this list makes the lists unequal.
            boolean found = true;
            OneWayList<T> otherList = (OneWayList<T>)other;
            OneWayList<T> thisList = this;

            while (found && !thisList.isEmpty() && !otherList.isEmpty()) {
                T myFirst = thisList.first();
                T otherFirst = otherList.first();
                if( myFirst == null || !myFirst.equals(otherFirst) ) {
                    found = false;
                }

                thisList = thisList.rest();
                otherList = otherList.rest();
            }

            // Both lists must run out together. For example, [a,b] against [a,b,c] leaves the
            // other list non-empty and returns false.
            return found && thisList.isEmpty() && otherList.isEmpty();
        } else {
            return false;
        }
    }

    /**
     * Only print up to 10 elements.
     * @return
     */
    @Override
    public String toString()
    {
    	StringBuilder builder = new StringBuilder(250);
    	
    	builder.append('[').append(this.first);
    	OneWayList<T> rest = this.rest;
    	for(int idx=0; !rest.isEmpty(); rest = rest.rest(),idx++)
    	{
    		builder.append(',');
    		// The head is printed before the loop and indexes 0 to 8 print nine more elements. At
    		// index 9 the tenth rest element is replaced by "...", so an eleven-element list
    		// prints ten elements followed by "...".
    		if(idx>8) // Only show 10 elements.
    		{
    			builder.append("...");
    			break;
    		}
    		builder.append(rest.first());
    	}
    	builder.append(']');
    	
		return builder.toString();
    }
}
