package emds.epi.decl.monitor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Sorting and column filters for a monitor list that is loaded page by page.
 */
public class LazyDataFilter implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String sortField;
    private boolean ascending = true;
    private Map<String, String> filters = new HashMap<String, String>();

    public LazyDataFilter()
    {
    }

    public LazyDataFilter(String sortField, boolean ascending, Map<String, String> filters)
    {
        this.sortField = sortField;
        this.ascending = ascending;
        setFilters(filters);
    }

    public String getSortField()
    {
        return sortField;
    }

    public void setSortField(String sortField)
    {
        this.sortField = sortField;
    }

    public boolean isAscending()
    {
        return ascending;
    }

    public void setAscending(boolean ascending)
    {
        this.ascending = ascending;
    }

    /**
     * @return column name to filter value
     */
    public Map<String, String> getFilters()
    {
        return filters;
    }

    public void setFilters(Map<String, String> filters)
    {
        this.filters = filters != null ? filters : new HashMap<String, String>();
    }
}
