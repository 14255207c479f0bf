package ixvarex.alert.server.decl.monitor.data.rules;

/**
 * Transfer object of a delay check rule: fires when an event is not received within a delay while a constraint holds.
 */
public class DelayCheckRuleData extends RuleData
{
    private static final long serialVersionUID = 1L;

    /** boolean variable enabling the check */
    private RuleVariableData constraint;

    /** datetime variable of the awaited event */
    private RuleVariableData event;

    /** delay as duration text */
    private String delay;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public DelayCheckRuleData()
    {
    }

    public RuleVariableData getConstraint()
    {
        return constraint;
    }

    public void setConstraint(RuleVariableData constraint)
    {
        this.constraint = constraint;
    }

    public RuleVariableData getEvent()
    {
        return event;
    }

    public void setEvent(RuleVariableData event)
    {
        this.event = event;
    }

    public String getDelay()
    {
        return delay;
    }

    public void setDelay(String delay)
    {
        this.delay = delay;
    }
}
