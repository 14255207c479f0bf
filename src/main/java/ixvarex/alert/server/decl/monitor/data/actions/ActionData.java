package ixvarex.alert.server.decl.monitor.data.actions;

import java.io.Serializable;
import java.util.List;

/**
 * Transfer object of an alert action definition: its identifier, description and parameters.
 */
public class ActionData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** unique identifier of the action */
    private String ident;

    /** description of the action */
    private String description;

    /** parameters an action call passes to the action */
    private List<ActionParameterData> parameters;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public ActionData()
    {
    }

    public String getIdent()
    {
        return ident;
    }

    public void setIdent(String ident)
    {
        this.ident = ident;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public List<ActionParameterData> getParameters()
    {
        return parameters;
    }

    public void setParameters(List<ActionParameterData> parameters)
    {
        this.parameters = parameters;
    }
}
