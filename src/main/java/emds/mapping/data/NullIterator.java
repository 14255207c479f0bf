package emds.mapping.data;

import java.util.NoSuchElementException;

/**
 * 
 * an iterator that is always empty
 */
public class NullIterator implements NodeIterator {

	/**
	 *
	 *  
	 * @see emds.mapping.data.NodeIterator#hasNext()
	 */
	@Override
	public boolean hasNext() throws Exception{
		// Stays empty: hasNext is always false and next always throws.
		return false;
	}

	@Override
	public StructuredNode next() throws Exception{
		throw new NoSuchElementException("no elements available");
	}

	/**
	 * nothing to close
	 * 
	 * @see emds.mapping.data.NodeIterator#close()
	 */
	@Override
	public void close(){
	}
	
	

}
