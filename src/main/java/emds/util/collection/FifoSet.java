/*
 * Set that holds at most cacheSize elements and drops the oldest-added one once full. A HashSet
 * answers all queries, while the fifo array works as a ring buffer of insertion order. counter
 * points at the next slot to overwrite, so that slot holds the oldest element.
 */
package emds.util.collection;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class FifoSet<K> implements Set<K> {

	private Set<K> cache = new HashSet<K>();
	private K[] fifo;
	private int counter = 0;

	public FifoSet(int cacheSize) {
		init(cacheSize);
	}

	public FifoSet() {
		init(50);
	}

	@SuppressWarnings("unchecked")
	protected void init(int cacheSize) {
		// cacheSize must be positive; with zero, add fails indexing the empty array.
		fifo = (K[]) new Object[cacheSize];
	}

	@Override
	public void clear() {
		counter = 0;
		cache.clear();
		for (int i = 0; i < fifo.length; i++) {
			fifo[i] = null;
		}
	}

	@Override
	public boolean add(K key) {
		// A duplicate neither moves its slot nor refreshes its age.
		if (cache.contains(key)) {
			return false;
		}
		// Example with size 3: adding a, b, c fills slots 0 to 2 and counter wraps to 0. Adding d
		// then evicts a from slot 0, and counter becomes 1.
		K oldKey = fifo[counter];
		if (oldKey != null) {
			// the oldest element is removed from the cache
			cache.remove(oldKey);
		}
		// the new element overwrites it
		fifo[counter] = key;
		// update the offset
		counter = (counter + 1) % fifo.length;
		return cache.add(key);
	}

	@Override
	public boolean addAll(Collection<? extends K> arg0) {
		for (K k : arg0) {
			add(k);
		};
		// Returns true whatever the individual adds reported.
		return true;
	}

	@Override
	public boolean contains(Object arg0) {
		return cache.contains(arg0);
	}

	@Override
	public boolean containsAll(Collection<?> arg0) {
		return cache.containsAll(arg0);
	}

	@Override
	public boolean isEmpty() {
		return cache.isEmpty();
	}

	@Override
	public Iterator<K> iterator() {
		return cache.iterator();
	}

	@Override
	public boolean removeAll(Collection<?> arg0) {
		return cache.removeAll(arg0);
	}

	@Override
	public boolean retainAll(Collection<?> arg0) {
		return cache.retainAll(arg0);
	}

	@Override
	public int size() {
		return cache.size();
	}

	@Override
	public Object[] toArray() {
		return cache.toArray();
	}

	@Override
	public <T> T[] toArray(T[] arg0) {
		return cache.toArray(arg0);
	}

	@Override
	public boolean remove(Object o) {
		// Only the HashSet changes; the element's fifo slot stays taken until counter overwrites
		// it.
		return cache.remove(o);
	}

	/**
	 * With capacity 10, each add from 10 on evicts i-10, so every line prints false: 10.
	 */
	public static void main(String[] args) {
		FifoSet<Integer> testSet = new FifoSet<Integer>(10);
		for (int i = 0; i < 10; i++) {
			testSet.add(i);
		}
		System.out.println(testSet.size());
		for (int i = 10; i < 200; i++) {
			testSet.add(i);
			System.out.println(testSet.contains(i - 10) + ": " + testSet.size());
		}
	}
}
