package emds.epi.decl.modell.process;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;

import java.io.Serializable;

/**
 * A correlation of a receiving process element: the condition that relates an incoming message
 * to a waiting process token; subclasses name where the correlating property comes from.
 */
public abstract class Correlation implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    /** the correlation condition. */
    private Expression condition;

    /**
     * @param condition the correlation condition.
     */
    protected Correlation(Expression condition)
    {
        this.condition = condition;
    }

    /**
     * @return the correlation condition.
     */
    public Expression getCondition()
    {
        return condition;
    }

    public void setCondition(Expression condition)
    {
        this.condition = condition;
    }

    /**
     * @return the name of the correlating property of the message.
     */
    public abstract String getMessageProperty();

    /**
     * @return the message type of the correlating message, or null if it is not bound to one.
     */
    public abstract Reference<MessageType> getMessageType();

    /**
     * @return a copy of this correlation (the condition, which is immutable, is shared).
     */
    @Override
    public Correlation clone()
    {
        try
        {
            return (Correlation) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
