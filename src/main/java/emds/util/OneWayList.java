package emds.util;

/**
 * Declares an iterable list read from the front: first, rest, length, nth.
 */
public interface OneWayList<T>
	extends Iterable<T>
{

    boolean isEmpty();

    int length();

    T first();

    OneWayList<T> rest();

    T nth( int index );
}
