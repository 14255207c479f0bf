package emds.epi.decl.server.baseservices.data;

import java.io.Serializable;

/**
 * The result of an SQL query: the column names and the rows, each value as text.
 */
public class ResultData implements Serializable
{
    private static final long serialVersionUID = 1L;

    public ResultData()
    {
    }
}
