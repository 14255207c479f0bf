/*
 * A gateway that accepts any number of incoming sequence edges but at most one outgoing edge,
 * merging several flows into one; its subclasses inherit these limits.
 */
package emds.epi.decl.modell.process;

public class JoinGateway extends Gateway {
	static final FlowObject.Restriction RESTRICTIONS[] = new FlowObject.Restriction[] {
			new FlowObject.Restriction(EdgeSequence.class, 1, NodeRole.SOURCE),
			new FlowObject.Restriction(EdgeSequence.class,
					EDGE_UNLIMITED, NodeRole.DESTINATION) };

	public JoinGateway(int id, String displayText) {
		super(id, displayText);
	}

	public Restriction[] getRestrictions() {
		return JoinGateway.RESTRICTIONS;
	}
}
