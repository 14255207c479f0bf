/*
 * Indexed and iterable access to a collection of StructuredNode values, registered as the NodeSet
 * type in ExtendedTypes.
 */
package emds.epi.impl.adapter.database;

import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;

public interface StructuredNodeSet {

	public int getLength();

	public StructuredNode getNode(int i);

	public NodeIterator getIterator();
}
