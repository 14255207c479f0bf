/*
 * Gateway node for decisions whose restrictions allow Integer.MAX_VALUE sequence edges in both the
 * destination and the source role, so a single gateway can fan flows in and out.
 */
package emds.epi.decl.modell.process;

public class DecisionGateway extends Gateway {
    /**
     * Static attributes
     */
    static final FlowObject.Restriction[] RESTRICTIONS =
            {
                    new FlowObject.Restriction(EdgeSequence.class, Integer.MAX_VALUE, NodeRole.DESTINATION),
                    new FlowObject.Restriction(EdgeSequence.class, Integer.MAX_VALUE, NodeRole.SOURCE)
            };

    public DecisionGateway(final int id, final String displayText)
    {
        super(id, displayText);
    }

    @Override
    public Restriction[] getRestrictions()
    {
        return RESTRICTIONS;
    }
}
