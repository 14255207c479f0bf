/*
 * Carries no state. Each top-level select run creates one and passes it unchanged down through its
 * child selects.
 */
package emds.epi.impl.adapter.database.interpreter;

public class SelectionContext 
{
}
