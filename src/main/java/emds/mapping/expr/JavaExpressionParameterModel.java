/*
 * A Swing TableModel that shows the parameters of the FunctionDefinition behind one JavaExpression
 * as rows with name, type and required columns. One extra blank row at the end is used to enter a
 * new parameter. Edits change the FunctionDefinition directly. Additions, removals and renames
 * also update the JavaExpression's argument definitions, then notify its views, and then send
 * registered table listeners an insert, delete or update event. The function definition is read
 * once at construction, so a later setFunction on the expression is not seen here.
 */
package emds.mapping.expr;

import emds.mapping.FunctionDefinition;
import emds.mapping.Parameter;
import emds.ngraph.ChangeState;
import emds.util.type.ArgumentType;
import emds.util.type.ArgumentTypes;

import java.util.LinkedList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class JavaExpressionParameterModel implements TableModel
{
    /**
     * Indexed by column 0 to 2, matching the cases of getValueAt and setValueAt and the names in
     * columnName.
     */
    private static Class<?> [] columnType = new Class [] {String.class,ArgumentType.class,Boolean.class};
    private static String [] columnName = new String [] {"name","type","required"};

    /**
     * A listener added twice is notified twice, and remove drops only one occurrence.
     */
    private List<TableModelListener> parameterListeners = new LinkedList<>();
    private FunctionDefinition functionDef ;
    private JavaExpression javaExpr;
    
    public JavaExpressionParameterModel(JavaExpression javaExpr)
    {
        // Calls javaExpr at once, so a null expression fails here.
        this.functionDef = javaExpr.getFunction();
        this.javaExpr = javaExpr;
    }

    /**
     * Allows to build a new parameter
     */
    public void addNewParameter(int index,String newName,ArgumentType newType,boolean isOpt) 
    {
        // The parameter goes into the function at the index first, and then the argument
        // definition is added at the same index. This keeps the two lists aligned row for row.
        Parameter par = new Parameter(functionDef, newName, newType, isOpt);
        functionDef.insertParameter(index, par);
        ArgumentDef argDef = javaExpr.addArgumentDef(index, par);
        // The ArgumentDef returned by addArgumentDef is the node logged as created. Views are
        // refreshed before table listeners hear of the new row.
        javaExpr.logChange(ChangeState.NODE_CREATED, argDef);
        javaExpr.notifyViews();
        fireRowCreated(index);
    }

    public void removeParameter(int index) 
    {
        // The index must name an existing parameter; the blank entry row at the end has none
        // behind it.
        Parameter par = functionDef.getParameter(index);
        if (javaExpr != null) {
            String parameterName = par.getSimpleName();
            ArgumentDef arg = javaExpr.getArgumentDef(par);
            // The argument is removed by the parameter's simple name, and its definition is then
            // dropped, before the parameter leaves the function definition.
            javaExpr.removeArgument(parameterName);
            javaExpr.removeArgumentDef(arg);
            javaExpr.notifyViews();
        }
        functionDef.removeParameter(par);
        fireRowDeleted(index);
    }

    @Override
    public void addTableModelListener(TableModelListener l) {
        parameterListeners.add(l);
    }
    
    @Override
    public void removeTableModelListener(TableModelListener l) {
        parameterListeners.remove(l);
    }

    public void removeAllTableModelListeners()
    {
        parameterListeners.clear();
    }

    @Override
    public int getColumnCount()
    {
        return 3;
    }

    @Override
    public String getColumnName(int columnIndex)
    {
        return columnName[columnIndex];
    }
    
    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        return columnType[columnIndex];
    }

    @Override
    public int getRowCount()
    {
        // Example: two parameters give three rows, and row 2 is the blank entry row.
        return functionDef.getParameterCount() + 1; // add next parameter entry for editing
    }

    @Override
    public boolean isCellEditable(int rowIndex,int columnIndex)
    {
        return true;
    }
    
    @Override
    public Object getValueAt(int rowIndex,int columnIndex)
    {
        // The entry row shows null in every column.
        if (rowIndex >= functionDef.getParameterCount()) // return null for edit new parameter
            return null;
        Parameter par = functionDef.getParameter(rowIndex);
        switch(columnIndex)
        {
            case 0: return par.getSimpleName();
            case 1: return par.getValueType();
            case 2: return par.isRequired();
        }
        return null;
    }
    

    
    @Override
    public void setValueAt(Object aValue,int rowIndex,int columnIndex)
    {
        // Editing any cell of the entry row creates a parameter. Only the edited column takes the
        // typed value; the others default to the name "par", the String type and true. Example:
        // with two parameters, typing "x" in the name column inserts parameter "x" of type String
        // at index 2.
        if (rowIndex == functionDef.getParameterCount()) // add next parameter
        {
            String newName  = "par";
            ArgumentType newType = ArgumentTypes.STRING;
            boolean isOpt = true;
            switch(columnIndex)
            {
                case 0: newName = (String)aValue;
                    break;
                case 1: newType = (ArgumentType)aValue;
                    break;
                // The Boolean is passed as the fourth Parameter constructor argument, the same
                // slot that isOpt fills elsewhere.
                case 2: isOpt = (Boolean) aValue;
                    break;
            }
            addNewParameter(rowIndex, newName, newType, isOpt);
        }
        else
        {
            Parameter par = functionDef.getParameter(rowIndex);
            switch(columnIndex)
            {
                case 0: 
                    String newName = (String) aValue;
                    if (javaExpr != null)
                    {
                        // The rename goes through the expression, whose arguments are keyed by the
                        // parameter's simple name. Renaming directly on the Parameter is used only
                        // when there is no expression.
                        javaExpr.parameterNameChanged(par, newName);
                        javaExpr.notifyViews();
                    }
                    else
                        par.setSimpleName(newName);
                    break;
                case 1: 
                    ArgumentType newType = (ArgumentType) aValue;
                    par.setValueType(newType);
                    break;
                case 2: 
                    Boolean opt = (Boolean) aValue;
                    par.setRequired(opt);
                    break;
            }
            // Only edits to existing rows send an update event. The entry row instead reaches the
            // insert event through addNewParameter.
            fireTableCellUpdated(rowIndex, columnIndex);
        }
    }

    private void fireTableCellUpdated(int rowIndex,int columnIndex)
    {
        // The event covers just the edited row and column.
        TableModelEvent event = new TableModelEvent(this,rowIndex, rowIndex, columnIndex, TableModelEvent.UPDATE);
        for (TableModelListener parameterListener : parameterListeners)
            parameterListener.tableChanged(event);
    }

    private void fireRowCreated(int index) 
    {
        TableModelEvent event = new TableModelEvent(this,index,index,TableModelEvent.ALL_COLUMNS,TableModelEvent.INSERT);
        for (TableModelListener parameterListener : parameterListeners)
            parameterListener.tableChanged(event);
    }    
    
    private void fireRowDeleted(int index)
    {
        TableModelEvent event = new TableModelEvent(this,index,index,TableModelEvent.ALL_COLUMNS,TableModelEvent.DELETE);
        for (TableModelListener parameterListener : parameterListeners)
            parameterListener.tableChanged(event);
    }    

}
