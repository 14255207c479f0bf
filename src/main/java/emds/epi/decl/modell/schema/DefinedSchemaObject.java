/*
 * Gives schema definitions a shared accessor for their plain name string.
 */
package emds.epi.decl.modell.schema;

public interface DefinedSchemaObject {
	public String getName();
}
