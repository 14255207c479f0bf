package ixvarex.alert.server.decl.monitor.data.rules;

/**
 * Transfer object of a delayed threshold rule: fires when a numeric variable stays beyond the threshold for a delay.
 */
public class DelayedThresholdRuleData extends RuleData
{
    private static final long serialVersionUID = 1L;

    /** the monitored numeric variable */
    private RuleVariableData variable;

    /** threshold of the rule */
    private String threshold;

    /** true if the rule fires when the value stays below the threshold */
    private boolean compareLower;

    /** delay as duration text */
    private String delay;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public DelayedThresholdRuleData()
    {
    }

    public RuleVariableData getVariable()
    {
        return variable;
    }

    public void setVariable(RuleVariableData variable)
    {
        this.variable = variable;
    }

    public String getThreshold()
    {
        return threshold;
    }

    public void setThreshold(String threshold)
    {
        this.threshold = threshold;
    }

    public boolean isCompareLower()
    {
        return compareLower;
    }

    public void setCompareLower(boolean compareLower)
    {
        this.compareLower = compareLower;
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
