package emds.epi.decl.monitor;

import java.io.Serializable;

/**
 * Sorting and column filters for a monitor list that is loaded page by page.
 */
public class LazyDataFilter implements Serializable
{
    private static final long serialVersionUID = 1L;

    public LazyDataFilter()
    {
    }
}
