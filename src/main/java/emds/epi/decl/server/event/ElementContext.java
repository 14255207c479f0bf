/*
 * Serializable, cloneable bean describing a scenario element and the retry state of its work, with
 * two text renderings built from the same fields. getDescription gives a one-line summary that
 * toString reuses. getFullDescription writes a title and rule, then calls the protected
 * appendDetails hook, which subclasses such as ProcessContext extend to add their own lines. Every
 * field is a primitive or a String, so the shallow clone is a full, independent copy.
 */
package emds.epi.decl.server.event;

import java.io.Serializable;

/**
 * Describes the scenario element (channel, process, mapping, ...) that processed or initiated the
 * work an event is about, with the retry state of that work.
 */
public class ElementContext implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private long id;

    private String reference;

    private String name;

    private String type;

    private String subType;

    private int retry;

    private int maxRetries;

    public ElementContext()
    {
    }

    /**
     * Object.clone copies all fields and keeps the runtime class, so subclasses can cast the
     * result to their own type.
     */
    @Override
    public ElementContext clone()
    {
        try
        {
            return (ElementContext)super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // The class implements Cloneable, so this branch is not expected to run; it turns the
            // checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns a short description: type, sub type and name of the element.
     */
    public String getDescription()
    {
        StringBuilder info = new StringBuilder();
        // subType is printed only when type is set: type "Channel", subType "JMS", name "In" gives
        // "Channel (JMS) In", while a null type gives just "In". A null name is appended as
        // "null".
        if (type != null)
        {
            info.append(type);
            if (subType != null)
            {
                info.append(" (").append(subType).append(")");
            }
            info.append(" ");
        }
        info.append(name);
        return info.toString();
    }

    /**
     * Returns a multi-line description of the element under the given title.
     */
    public String getFullDescription(String title)
    {
        StringBuilder info = new StringBuilder();
        info.append(title).append("\n");
        info.append("------------------------------------------\n");
        // Runs through the overridable hook, so a subclass's extra lines appear under the same
        // title.
        appendDetails(info);
        return info.toString();
    }

    /**
     * Appends one line per property to the full description.
     */
    protected void appendDetails(StringBuilder info)
    {
        info.append("  Name      : ").append(name).append("\n");
        info.append("  Type      : ").append(type).append("\n");
        if (subType != null)
        {
            info.append("  SubType   : ").append(subType).append("\n");
        }
        info.append("  Reference : ").append(reference).append("\n");
        // The retry line appears only when a retry limit is set: retry 2 with maxRetries 5 prints
        // "Retry     : 2 of 5", and maxRetries 0 prints no retry line.
        if (maxRetries > 0)
        {
            info.append("  Retry     : ").append(retry).append(" of ").append(maxRetries).append("\n");
        }
    }

    public long getID()
    {
        return id;
    }

    public void setID(long id)
    {
        this.id = id;
    }

    public String getReference()
    {
        return reference;
    }

    public void setReference(String reference)
    {
        this.reference = reference;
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

    public String getSubType()
    {
        return subType;
    }

    public void setSubType(String subType)
    {
        this.subType = subType;
    }

    public int getRetry()
    {
        return retry;
    }

    public void setRetry(int retry)
    {
        this.retry = retry;
    }

    public int getMaxRetries()
    {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries)
    {
        this.maxRetries = maxRetries;
    }

    @Override
    public String toString()
    {
        return getDescription();
    }
}
