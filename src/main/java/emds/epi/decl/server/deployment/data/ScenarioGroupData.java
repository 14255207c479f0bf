/*
 * Serializable pair of an int id and a name, created empty or with both values; toString yields
 * just the name, so a list of groups displays as their names.
 */
package emds.epi.decl.server.deployment.data;

import java.io.Serializable;

/**
 * A scenario group: its id and name.
 */
public class ScenarioGroupData implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;

    public ScenarioGroupData()
    {
    }

    public ScenarioGroupData(int id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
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
        // Returns null when no name was set.
        return name;
    }
}
