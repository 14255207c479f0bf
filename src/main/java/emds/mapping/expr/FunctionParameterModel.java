/*
 * Table model listing a function's parameters in two columns, name and type, reading them from the
 * function on each query so that the rows follow its current parameter count.
 */
package emds.mapping.expr;

import emds.mapping.AbstractFunction;
import emds.mapping.Parameter;
import emds.util.BaseTableModel;
import emds.util.type.ArgumentType;

public class FunctionParameterModel extends BaseTableModel {
    private AbstractFunction function;
    public FunctionParameterModel(AbstractFunction function) {
        this.addColumnDefinition("Name",String.class);
        this.addColumnDefinition("Type",ArgumentType.class);
        this.function = function;
    }
    
    @Override
    public int getRowCount() {
        return function.getParameterCount();
    }
    
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Parameter par = function.getParameter(rowIndex);
        // Any column index other than 0 returns the value type.
        if(columnIndex == 0)
            return par.getSimpleName();
        else return par.getValueType();
    }
        
}
