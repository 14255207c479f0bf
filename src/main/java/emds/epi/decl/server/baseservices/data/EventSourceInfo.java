/*
 * Serializable bean for one event source: its id, its name and a list of EventSourceAction
 * entries, created empty and filled through getter/setter pairs.
 */
package emds.epi.decl.server.baseservices.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An event source with its description and its actions.
 */
public class EventSourceInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int eventSourceID;
    private String name;
    /**
     * Starts as an empty ArrayList, so callers can append actions without a null check;
     * setActionList replaces it with the caller's list, which may be null.
     */
    private List<EventSourceAction> actionList = new ArrayList<EventSourceAction>();

    public EventSourceInfo()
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

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public List<EventSourceAction> getActionList()
    {
        // Returns the held list itself, not a copy, so additions through it change this object.
        return actionList;
    }

    public void setActionList(List<EventSourceAction> actionList)
    {
        this.actionList = actionList;
    }

    @Override
    public String toString()
    {
        // Shows only the id and the name, for example "5 input"; the actions are left out.
        return eventSourceID + " " + name;
    }
}
