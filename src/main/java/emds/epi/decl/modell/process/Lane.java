/*
 * An empty type with no members; FlowObject keeps a list of these as its lanes.
 */
package emds.epi.decl.modell.process;

public class Lane {
}
