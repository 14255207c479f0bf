/*
 * Single-method test that ProcessTrigger.checkPreCondition runs before an event is processed.
 */
package emds.epi.decl.server.processengine.dispatcher;

public interface PreCondition {
	
	public boolean checkPreCondition(FiredEvent firedEvent);

}
