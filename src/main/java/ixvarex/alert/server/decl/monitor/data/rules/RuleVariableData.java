package ixvarex.alert.server.decl.monitor.data.rules;

import java.io.Serializable;

/**
 * Transfer object of a variable a rule refers to: its name, source and description.
 */
public class RuleVariableData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** type name of the variable */
    private String variableName;

    /** source of the variable */
    private String variableSource;

    /** description of the variable */
    private String description;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public RuleVariableData()
    {
    }

    public String getVariableName()
    {
        return variableName;
    }

    public void setVariableName(String variableName)
    {
        this.variableName = variableName;
    }

    public String getVariableSource()
    {
        return variableSource;
    }

    public void setVariableSource(String variableSource)
    {
        this.variableSource = variableSource;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
}
