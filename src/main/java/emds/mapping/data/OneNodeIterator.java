/*
 * Yields a single node exactly once; constructed with null, it is empty from the start.
 */
package emds.mapping.data;

import java.util.NoSuchElementException;

public class OneNodeIterator implements NodeIterator {

	private StructuredNode nextValue;
	
	public OneNodeIterator(StructuredNode node){
		nextValue = node;
	}
	
	/* (non-Javadoc)
	 * @see emds.mapping.data.NodeIterator#hasNext()
	 */
	@Override
	public boolean hasNext() throws Exception {
		return nextValue != null;
	}

	/* (non-Javadoc)
	 * @see emds.mapping.data.NodeIterator#next()
	 */
	@Override
	public StructuredNode next() throws Exception {
		StructuredNode result = nextValue;
		if (result == null)
			throw new NoSuchElementException("only one element available");
		// Clearing after the read makes a second next throw NoSuchElementException.
		nextValue = null;
		return result;
	}

	/* (non-Javadoc)
	 * @see emds.mapping.data.NodeIterator#close()
	 */
	@Override
	public void close() {
		// Closing also empties the iterator, so a later hasNext returns false.
		nextValue = null;
	}

}
