package ixvarex.alert.server.decl.monitor.data.rules;

/**
 * Transfer object of a threshold rule: fires when a numeric variable crosses the thresholds.
 */
public class ThresholdRuleData extends RuleData
{
    private static final long serialVersionUID = 1L;

    /** the monitored numeric variable */
    private RuleVariableData variable;

    /** threshold that fires the rule */
    private String threshold1;

    /** threshold that resets the rule */
    private String threshold2;

    /** true if the rule fires when the value falls below the threshold */
    private boolean compareLower;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public ThresholdRuleData()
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

    public String getThreshold1()
    {
        return threshold1;
    }

    public void setThreshold1(String threshold1)
    {
        this.threshold1 = threshold1;
    }

    public String getThreshold2()
    {
        return threshold2;
    }

    public void setThreshold2(String threshold2)
    {
        this.threshold2 = threshold2;
    }

    public boolean isCompareLower()
    {
        return compareLower;
    }

    public void setCompareLower(boolean compareLower)
    {
        this.compareLower = compareLower;
    }
}
