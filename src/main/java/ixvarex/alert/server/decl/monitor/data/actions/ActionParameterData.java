package ixvarex.alert.server.decl.monitor.data.actions;

import java.io.Serializable;

/**
 * Transfer object of one parameter of an alert action: name, type name and whether it is optional.
 */
public class ActionParameterData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** name of the parameter */
    private String name;

    /** name of the simple type of the parameter */
    private String type;

    /** true if an action call may omit the argument */
    private boolean optional;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public ActionParameterData()
    {
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public boolean isOptional()
    {
        return optional;
    }

    public void setOptional(boolean optional)
    {
        this.optional = optional;
    }
}
