package emds.epi.decl.server.baseservices.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The result of an SQL query: the column names and the rows, each value as text.
 */
public class ResultData implements Serializable
{
    private static final long serialVersionUID = 1L;

    private List<String> columnNames = new ArrayList<String>();
    private List<List<String>> rows = new ArrayList<List<String>>();
    private int updateCount;

    public ResultData()
    {
    }

    public ResultData(List<String> columnNames, List<List<String>> rows)
    {
        this.columnNames = columnNames;
        this.rows = rows;
    }

    public List<String> getColumnNames()
    {
        return columnNames;
    }

    public void setColumnNames(List<String> columnNames)
    {
        this.columnNames = columnNames;
    }

    public List<List<String>> getRows()
    {
        return rows;
    }

    public void setRows(List<List<String>> rows)
    {
        this.rows = rows;
    }

    public int getUpdateCount()
    {
        return updateCount;
    }

    public void setUpdateCount(int updateCount)
    {
        this.updateCount = updateCount;
    }

    /**
     * Adds a row.
     * 
     * @param row the values of the row, in column order
     */
    public void addRow(List<String> row)
    {
        rows.add(row);
    }
}
