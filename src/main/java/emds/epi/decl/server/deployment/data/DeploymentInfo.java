/*
 * Serializable record of one message with an int category, an originator, a description and a
 * time. It is either built empty and filled through the setters, or filled at once by the
 * four-argument constructor; toString turns the category into a level word.
 */
package emds.epi.decl.server.deployment.data;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry of the protocol of a deployment operation: its category, who wrote it and the text.
 */
public class DeploymentInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Category of an information. */
    public static final int INFO = 0;

    /** Category of a warning. */
    public static final int WARN = 1;

    /** Category of an error. */
    public static final int ERROR = 2;

    /**
     * Expected to hold INFO, WARN or ERROR, but any int is accepted; the default of 0 equals INFO.
     */
    private int category;
    private String originator;
    private String description;
    private Date time;

    public DeploymentInfo()
    {
    }

    public DeploymentInfo(int category, String originator, String description, Date time)
    {
        this.category = category;
        this.originator = originator;
        this.description = description;
        this.time = time;
    }

    public int getCategory()
    {
        return category;
    }

    public void setCategory(int category)
    {
        this.category = category;
    }

    public String getOriginator()
    {
        return originator;
    }

    public void setOriginator(String originator)
    {
        this.originator = originator;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Date getTime()
    {
        return time;
    }

    public void setTime(Date time)
    {
        this.time = time;
    }

    @Override
    public String toString()
    {
        // Only 2 prints ERROR and only 1 prints WARN; every other value, including an unknown 5,
        // prints INFO, for example "WARN: loader: file missing".
        return (category == ERROR ? "ERROR" : category == WARN ? "WARN" : "INFO") + ": " + originator + ": " + description;
    }
}
