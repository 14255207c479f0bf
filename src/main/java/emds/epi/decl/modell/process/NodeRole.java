/*
 * Tags a node as SOURCE, DESTINATION or UNDEFINED.
 */
package emds.epi.decl.modell.process;

public enum NodeRole {
	SOURCE,
	DESTINATION,
	UNDEFINED
}
