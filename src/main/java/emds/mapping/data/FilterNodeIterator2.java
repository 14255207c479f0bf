/*
 * Flattens the children of every node from an outer iterator into one sequence, optionally limited
 * to children with a given name. Because hasNext advances the outer iterator and opens the child
 * iterators, it must be called before each next.
 */
package emds.mapping.data;

import java.util.NoSuchElementException;

import javax.xml.namespace.QName;

public class FilterNodeIterator2 implements NodeIterator {

	
	private NodeIterator iterator0;
	/**
	 * Child iterator of the current parent; it is null before the first hasNext and after the
	 * children are exhausted.
	 */
	private NodeIterator iterator1;
	/**
	 * When null, all children are taken instead of selected ones.
	 */
	private QName filtername;
	
	public FilterNodeIterator2(NodeIterator iterator, QName filtername){
		this.iterator0 = iterator;
		this.filtername = filtername;
	}

	public FilterNodeIterator2(NodeIterator iterator){
		this.iterator0 = iterator;
	}
	
	/**
	 * 
	 * @see emds.mapping.data.NodeIterator#hasNext()
	 */
	@Override
	public boolean hasNext() throws Exception{
		// Skips parents that have no (matching) children, closing each used-up child iterator,
		// until one has a node or the outer iterator runs dry.
		while(iterator1 == null || !iterator1.hasNext()){
			if (iterator1 != null){
				iterator1.close();
				iterator1 = null;
			}
			if (iterator0 != null && iterator0.hasNext()){
				StructuredNode parent = iterator0.next();
				if (filtername != null)
					iterator1 = parent.selectChildren(filtername);
				else
					iterator1 = parent.getChildren();
			}
			else
				return false;
		}
		return true;
	}

	/**
	 * 
	 * @see emds.mapping.data.NodeIterator#next()
	 */
	@Override
	public StructuredNode next() throws Exception{
		
		// next does not advance on its own; without a preceding true hasNext, the child iterator
		// may be null or empty.
		if (iterator1 == null)
			throw new NoSuchElementException("no more children available");
		return iterator1.next();
	}

	/**
	 * 
	 * @see emds.mapping.data.NodeIterator#close()
	 */
	@Override
	public void close() throws Exception{
		try{
			if (iterator1 != null)
				iterator1.close();
			if (iterator0 != null)
				iterator0.close();
		}finally{
			iterator1 = null;
			iterator0 = null;
		}
	}

}
