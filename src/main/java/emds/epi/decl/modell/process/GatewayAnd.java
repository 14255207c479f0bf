/*
 * A gateway that accepts at most one incoming sequence edge and any number of outgoing ones, so a
 * single incoming flow can fan out to many edges.
 */
package emds.epi.decl.modell.process;

public class GatewayAnd extends Gateway {
	static final FlowObject.Restriction RESTRICTIONS[] = new FlowObject.Restriction[] { 
		new FlowObject.Restriction(EdgeSequence.class, 1, NodeRole.DESTINATION),
		new FlowObject.Restriction(EdgeSequence.class,EDGE_UNLIMITED, NodeRole.SOURCE)};
	public GatewayAnd(int id, String displayText) {
		super(id,displayText);
	}

	
	public Restriction[] getRestrictions() {
		return GatewayAnd.RESTRICTIONS;
	}
}
