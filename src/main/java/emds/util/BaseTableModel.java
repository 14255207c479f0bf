package emds.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Base of the Swing table models: subclasses register their columns with
 * {@link #addColumnDefinition(String, Class)} and supply the rows; edits go to {@link #changeRowValue}.
 */
public abstract class BaseTableModel extends AbstractTableModel
{
    private static final long serialVersionUID = 1L;

    private final List<String> columnNames = new ArrayList<String>();
    private final List<Class<?>> columnClasses = new ArrayList<Class<?>>();

    /**
     * Adds a column at the end of the table.
     *
     * @param name the column name shown in the header
     * @param columnClass the class of the values of the column
     */
    protected void addColumnDefinition(String name, Class<?> columnClass)
    {
        columnNames.add(name);
        columnClasses.add(columnClass == null ? Object.class : columnClass);
    }

    @Override
    public int getColumnCount()
    {
        return columnNames.size();
    }

    @Override
    public String getColumnName(int column)
    {
        if (column >= 0 && column < columnNames.size())
        {
            return columnNames.get(column);
        }
        return super.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column)
    {
        if (column >= 0 && column < columnClasses.size())
        {
            return columnClasses.get(column);
        }
        return Object.class;
    }

    /**
     * Cells are editable if the model is editable, see {@link #isEditable()}.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return isEditable();
    }

    /**
     * @return true if the cells of this model can be edited; false unless a subclass says otherwise
     */
    protected boolean isEditable()
    {
        return false;
    }

    /**
     * Hands the new value to {@link #changeRowValue(int, int, Object)} and notifies the listeners.
     */
    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex)
    {
        int rowsBefore = getRowCount();
        changeRowValue(rowIndex, columnIndex, value);
        if (getRowCount() != rowsBefore)
        {
            fireTableDataChanged();
        }
        else
        {
            fireTableRowsUpdated(rowIndex, rowIndex);
        }
    }

    /**
     * Stores an edited value; models with editable cells override this.
     *
     * @param rowIndex the row of the cell
     * @param columnIndex the column of the cell
     * @param columnValue the new value
     */
    protected void changeRowValue(int rowIndex, int columnIndex, Object columnValue)
    {
        throw new UnsupportedOperationException(getClass().getName() + " has no editable cells");
    }

    /**
     * Notifies the listeners that all rows may have changed.
     */
    public void fireCompleteChanged()
    {
        fireTableDataChanged();
    }

    /**
     * Notifies the listeners that a row was inserted.
     *
     * @param rowIndex the index of the new row
     */
    public void fireRowCreated(int rowIndex)
    {
        fireTableRowsInserted(rowIndex, rowIndex);
    }

    /**
     * Notifies the listeners that a row was removed.
     *
     * @param rowIndex the index the row had
     */
    public void fireRowDeleted(int rowIndex)
    {
        fireTableRowsDeleted(rowIndex, rowIndex);
    }
}
