/*
 * Serializable bean holding an event source id, an action id and a name, created empty and filled
 * through the setters; toString joins the two ids with a slash and appends the name.
 */
package emds.epi.decl.server.baseservices.data;

import java.io.Serializable;

/**
 * An action of an event source, with its description.
 */
public class EventSourceAction implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int eventSourceID;
    private int eventActionID;
    private String name;

    public EventSourceAction()
    {
    }

    public int getEventSourceID()
    {
        return eventSourceID;
    }

    public void setEventSourceID(int eventSourceID)
    {
        this.eventSourceID = eventSourceID;
    }

    public int getEventActionID()
    {
        return eventActionID;
    }

    public void setEventActionID(int eventActionID)
    {
        this.eventActionID = eventActionID;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        // For source 3, action 7 and name "start", this yields "3/7 start"; a name that was never
        // set prints as "null".
        return eventSourceID + "/" + eventActionID + " " + name;
    }
}
