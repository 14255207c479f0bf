package ixvarex.alert.server.decl.monitor.data.rules;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Transfer object of an alert rule: the properties common to all rule types.
 */
public abstract class RuleData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** unique identifier of the rule */
    private String ident;

    /** name of the rule shown to users */
    private String displayName;

    /** description of the rule */
    private String description;

    /** true if the rule is activated */
    private boolean active;

    /** time of day the rule becomes effective, null for the day's begin */
    private Date timeBegin;

    /** time of day the rule stops being effective, null for the day's end */
    private Date timeEnd;

    /** identifier of the business calendar restricting the rule */
    private String businessCalendarId;

    /** true if the business calendar lists the days the rule is effective */
    private boolean calendarContainsDays;

    /** actions called when the rule fires */
    private List<ActionCallData> actions;

    /** property values restricting the monitored elements */
    private Map<VariablePropertyDef, String> scope;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    protected RuleData()
    {
    }

    /**
     * Returns the type of the rule, i.e. the simple class name without the "Data" suffix
     * (e.g. "ThresholdRule"); the matching rule definition class is this name with a "Def" suffix.
     *
     * @return the rule type
     */
    public String getRuleType()
    {
        String name = getClass().getSimpleName();
        return name.endsWith("Data") ? name.substring(0, name.length() - 4) : name;
    }

    public String getIdent()
    {
        return ident;
    }

    public void setIdent(String ident)
    {
        this.ident = ident;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public Date getTimeBegin()
    {
        return timeBegin;
    }

    public void setTimeBegin(Date timeBegin)
    {
        this.timeBegin = timeBegin;
    }

    public Date getTimeEnd()
    {
        return timeEnd;
    }

    public void setTimeEnd(Date timeEnd)
    {
        this.timeEnd = timeEnd;
    }

    public String getBusinessCalendarId()
    {
        return businessCalendarId;
    }

    public void setBusinessCalendarId(String businessCalendarId)
    {
        this.businessCalendarId = businessCalendarId;
    }

    public boolean isCalendarContainsDays()
    {
        return calendarContainsDays;
    }

    public void setCalendarContainsDays(boolean calendarContainsDays)
    {
        this.calendarContainsDays = calendarContainsDays;
    }

    public List<ActionCallData> getActions()
    {
        return actions;
    }

    public void setActions(List<ActionCallData> actions)
    {
        this.actions = actions;
    }

    public Map<VariablePropertyDef, String> getScope()
    {
        return scope;
    }

    public void setScope(Map<VariablePropertyDef, String> scope)
    {
        this.scope = scope;
    }
}
