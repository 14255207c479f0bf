/*
 * A DecisionGateway subtype that adds nothing beyond a constructor passing the id and text on.
 */
package emds.epi.decl.modell.process;

public class GatewayOr extends DecisionGateway {

	public GatewayOr(int id, String displayText) {
		super(id, displayText);
	}
}
