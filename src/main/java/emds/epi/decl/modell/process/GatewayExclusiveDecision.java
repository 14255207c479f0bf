/*
 * A DecisionGateway subtype that adds nothing beyond a constructor passing the id and text on.
 */
package emds.epi.decl.modell.process;

public class GatewayExclusiveDecision extends DecisionGateway {

	public GatewayExclusiveDecision(int id, String displayText) {
		super(id, displayText);
	}
}
