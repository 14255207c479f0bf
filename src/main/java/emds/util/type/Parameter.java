package emds.util.type;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;

import java.io.Serializable;

/**
 * A typed, named property of a scenario element (service interface, process activity, mapping
 * variable): its value type, how it is used (input, output or both), whether it is required,
 * a description and, for message parameters, the message type of the message.
 */
public class Parameter implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    /**
     * How a parameter is used by its owner.
     */
    public enum UsagePattern
    {
        /** the value is passed in. */
        INPUT,
        /** the value is handed out. */
        OUTPUT,
        /** the value is passed in and handed out again. */
        IN_OUT;

        /**
         * @return true if the parameter is read by its owner (INPUT or IN_OUT).
         */
        public boolean isInput()
        {
            return this == INPUT || this == IN_OUT;
        }

        /**
         * @return true if the parameter is written by its owner (OUTPUT or IN_OUT).
         */
        public boolean isOutput()
        {
            return this == OUTPUT || this == IN_OUT;
        }
    }

    private String name;
    private BaseType type;
    private UsagePattern usagePattern;
    private boolean required;
    private String description;
    private Reference<MessageType> messageType;

    /**
     * Creates a required parameter without description.
     *
     * @param name the parameter name.
     * @param type the value type.
     * @param usagePattern how the parameter is used.
     */
    public Parameter(String name, PredefinedType type, UsagePattern usagePattern)
    {
        this(name, type, usagePattern, true, null);
    }

    /**
     * Creates a parameter.
     *
     * @param name the parameter name.
     * @param type the value type.
     * @param usagePattern how the parameter is used.
     * @param required true if a value must be given.
     * @param description a description of the parameter, may be null.
     */
    public Parameter(String name, BaseType type, UsagePattern usagePattern, boolean required, String description)
    {
        this.name = name;
        this.type = type;
        this.usagePattern = usagePattern;
        this.required = required;
        this.description = description;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public BaseType getType()
    {
        return type;
    }

    public void setType(BaseType type)
    {
        this.type = type;
    }

    public UsagePattern getUsagePattern()
    {
        return usagePattern;
    }

    public void setUsagePattern(UsagePattern usagePattern)
    {
        this.usagePattern = usagePattern;
    }

    public boolean isRequired()
    {
        return required;
    }

    public void setRequired(boolean required)
    {
        this.required = required;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * @return the message type of a message parameter, or null.
     */
    public Reference<MessageType> getMessageType()
    {
        return messageType;
    }

    public void setMessageType(Reference<MessageType> messageType)
    {
        this.messageType = messageType;
    }

    /**
     * Returns the Java class of the values: the primitive class for a required parameter
     * of a type that has one, else the object class.
     *
     * @return the Java class of the values.
     */
    public Class getJavaClass2()
    {
        return type == null ? Object.class : type.getJavaClass2(!required);
    }

    /**
     * @return a copy of this parameter (the type and message type reference are shared).
     */
    @Override
    public Parameter clone()
    {
        try
        {
            return (Parameter) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString()
    {
        return name + " : " + type + " (" + usagePattern + ")";
    }
}
