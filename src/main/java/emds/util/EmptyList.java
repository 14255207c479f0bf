package emds.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The empty {@link OneWayList}, the end of every list built with {@link ListImpl}; one instance serves all
 * element types.
 *
 * @param <T> the element type
 */
public final class EmptyList<T> implements OneWayList<T>
{
    @SuppressWarnings("rawtypes")
    private static final EmptyList INSTANCE = new EmptyList();

    private EmptyList()
    {
    }

    /**
     * Returns the empty list.
     *
     * @param <T> the element type
     * @return the empty list
     */
    @SuppressWarnings("unchecked")
    public static <T> OneWayList<T> getInstance()
    {
        return INSTANCE;
    }

    @Override
    public boolean isEmpty()
    {
        return true;
    }

    @Override
    public int length()
    {
        return 0;
    }

    @Override
    public T first()
    {
        throw new NoSuchElementException("empty list has no first element");
    }

    @Override
    public OneWayList<T> rest()
    {
        throw new NoSuchElementException("empty list has no rest");
    }

    @Override
    public T nth(int index)
    {
        throw new NoSuchElementException("index " + index + " beyond the end of the list");
    }

    @Override
    public Iterator<T> iterator()
    {
        return Collections.emptyIterator();
    }

    @Override
    public String toString()
    {
        return "[]";
    }
}
