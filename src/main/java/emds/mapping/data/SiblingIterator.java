/*
 * Follows the nextSibling chain of XMLNode, and the given node is itself the first result.
 */
package emds.mapping.data;

/**
 * iterates over the siblings of an XMLNode
 * 
 */
public class SiblingIterator implements NodeIterator {

	private XMLNode current;
	
	public SiblingIterator(XMLNode first){
		this.current = first;
	}
	
	@Override
	public boolean hasNext() throws Exception {
		return current != null;
	}

	@Override
	public StructuredNode next() throws Exception {
		XMLNode result = current;
		// Past the end, next returns null instead of throwing.
		if (current != null)
			current = current.nextSibling;
		return result;
	}

	@Override
	public void close() throws Exception {
		current = null;
	}

}
