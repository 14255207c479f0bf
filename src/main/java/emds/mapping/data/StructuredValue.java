/*
 * Content representation whose data is navigated from a root StructuredNode.
 */
package emds.mapping.data;

import emds.epi.decl.server.message.ContentRepresentation;

public interface StructuredValue extends ContentRepresentation {

	public StructuredNode getRoot() throws Exception;
}
