package ixvarex.alert.server.decl.monitor.data.rules;

import java.io.Serializable;
import java.util.Map;

/**
 * Transfer object of an action call of an alert rule: the called action, its arguments and the call constraint.
 */
public class ActionCallData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** identifier of the called action */
    private String actionID;

    /** argument expressions (as text) by parameter name */
    private Map<String, String> arguments;

    /** constraint on calling the action */
    private ActionCallConstraint constraint;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public ActionCallData()
    {
    }

    public String getActionID()
    {
        return actionID;
    }

    public void setActionID(String actionID)
    {
        this.actionID = actionID;
    }

    public Map<String, String> getArguments()
    {
        return arguments;
    }

    public void setArguments(Map<String, String> arguments)
    {
        this.arguments = arguments;
    }

    public ActionCallConstraint getConstraint()
    {
        return constraint;
    }

    public void setConstraint(ActionCallConstraint constraint)
    {
        this.constraint = constraint;
    }
}
