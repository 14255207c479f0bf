/*
 * A join gateway with no behaviour of its own; it inherits its connection limits from JoinGateway.
 */
package emds.epi.decl.modell.process;

public class GatewayAndJoin extends JoinGateway {
	public GatewayAndJoin(int id, String displayText) {
		super(id, displayText);
	}
}
