/*
 * Wraps another NodeIterator and yields only the nodes whose name equals a given QName. One
 * matching node is read ahead, so hasNext is just a null check.
 */
package emds.mapping.data;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;

import java.util.NoSuchElementException;

import javax.xml.namespace.QName;

/**
 * Iterator that filteres nodes from another iterator with given content.
 * 
 *
 */
public class FilterNodeIterator implements NodeIterator {

	
	private NodeIterator iterator;
	private StructuredNode nextNode;
	private QName filtername;
	
	public FilterNodeIterator(NodeIterator iterator, QName filtername) throws EpiBaseException{
		this.filtername = filtername;
		this.iterator = iterator;
		// Pre-fetches the first match. Non-matching nodes are consumed from the wrapped iterator
		// and dropped, and any failure is wrapped in a TechnicalException.
		try{
			while(iterator.hasNext()){
				StructuredNode elem = iterator.next();
				
				if (filtername.equals(elem.getName())){
					nextNode = elem;
					break;
				}
			}
		}catch(Exception e){
			throw new TechnicalException(e,false);
		}
	}
	
	/**
	 * 
	 * @see emds.mapping.data.NodeIterator#hasNext()
	 */
	@Override
	public boolean hasNext() throws Exception{
		return nextNode != null;
	}

	/**
	 * 
	 * @see emds.mapping.data.NodeIterator#next()
	 */
	@Override
	public StructuredNode next() throws Exception{
		StructuredNode result = nextNode;
		if (result == null)
			throw new NoSuchElementException("no more elements available");
		// The look-ahead is cleared before the search, so when no further match exists nextNode
		// stays null and hasNext turns false.
		nextNode = null;
		while (iterator.hasNext()){
			StructuredNode elem = iterator.next();
			
			if (filtername.equals(elem.getName())){
				nextNode = elem;
				break;
			}
		}
		return result;
	}

	/**
	 * 
	 * @see emds.mapping.data.NodeIterator#close()
	 */
	@Override
	public void close(){
		// Drops only the look-ahead; the wrapped iterator is left open.
		nextNode = null;
	}

}
