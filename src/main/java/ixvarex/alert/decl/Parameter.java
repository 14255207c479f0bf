package ixvarex.alert.decl;

import emds.util.type.SimpleType;

import java.util.Objects;

/**
 * A named, typed parameter of an alert function or action, which an action call may omit if it is optional.
 */
public class Parameter
{
    private final String name;

    private final SimpleType type;

    private final boolean optional;

    /**
     * Creates a required parameter.
     *
     * @param name name of the parameter
     * @param type type of the parameter
     */
    public Parameter(String name, SimpleType type)
    {
        this(name, type, false);
    }

    /**
     * Creates a parameter.
     *
     * @param name name of the parameter
     * @param type type of the parameter
     * @param optional true if an argument need not be given
     */
    public Parameter(String name, SimpleType type, boolean optional)
    {
        this.name = name;
        this.type = type;
        this.optional = optional;
    }

    public String getName()
    {
        return name;
    }

    public SimpleType getType()
    {
        return type;
    }

    public boolean isOptional()
    {
        return optional;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, type, Boolean.valueOf(optional));
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }
        Parameter other = (Parameter) obj;
        return optional == other.optional && Objects.equals(name, other.name) && Objects.equals(type, other.type);
    }

    @Override
    public String toString()
    {
        return name + ":" + (type == null ? "?" : type.getTypename()) + (optional ? " (optional)" : "");
    }
}
