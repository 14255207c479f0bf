package emds.mapping.data;

/**
 * 
 * iterates over StructuredNodes
 */
public interface NodeIterator {

	/**
	 *
	 * @return TRUE if there are more nodes
	 */
	public boolean hasNext() throws Exception;
	
	/**
	 * 
	 * @return the next node
	 */
	public StructuredNode next() throws Exception;

	/**
	 * Releases the iterator; every implementation shown here stays empty after close.
	 */
	public void close() throws Exception;
}
