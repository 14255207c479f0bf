package emds.epi.decl.partner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named group of name mappings of a partner (dispatch mappings from the partner's names to the scenario's).
 */
public class NameMappingGroup implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;
    private List<DispatchMapping> mapping = new ArrayList<DispatchMapping>();

    public NameMappingGroup()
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

    public List<DispatchMapping> getMapping()
    {
        return mapping;
    }

    public void setMapping(List<DispatchMapping> mapping)
    {
        this.mapping = mapping;
    }

    @Override
    public String toString()
    {
        return name != null ? name : "";
    }
}
