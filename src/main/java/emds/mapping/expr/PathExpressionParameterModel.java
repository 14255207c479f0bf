/*
 * Shows the parameters of an EditablePathExpression as table rows with a name and a type column,
 * plus one empty row at the end for adding a parameter. An edit on an existing row changes that
 * parameter; an edit on the trailing row goes through addNewRow and inserts a new one. Each
 * insertion is logged on the expression as NODE_CREATED with the ArgumentDef that insertParameter
 * returns, and then the expression's views are notified.
 */
package emds.mapping.expr;

import emds.mapping.Parameter;
import emds.ngraph.ChangeState;
import emds.util.BaseTableModel;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

public class PathExpressionParameterModel extends BaseTableModel
{
   private EditablePathExpression pathExpression;
  
   
   public PathExpressionParameterModel(EditablePathExpression pathExpression)
   {
      addColumnDefinition("name", String.class);
      addColumnDefinition("type", SimpleType.class);
      
      this.pathExpression = pathExpression;
   }
   
   
   public void addNewParameter(int index, String newName, SimpleType newType, boolean isOpt)
   {
      // The ArgumentDef returned by insertParameter is the object logged as created. The table row
      // event is fired last, at the same index, after the views have been notified.
      Parameter par = new Parameter(pathExpression, newName, newType, isOpt);
      ArgumentDef argDef = pathExpression.insertParameter(index, par);
      pathExpression.logChange(ChangeState.NODE_CREATED, argDef);
      
      pathExpression.notifyViews();
      
      fireRowCreated(index);

   }
   
   public void removeParameter(int index)
   {
      // Removal is delegated to the expression, and the table is then told that the row at the
      // same index is gone.
      pathExpression.removeParameter(index);
      pathExpression.notifyViews();
      
      fireRowDeleted(index);
   }

   public int getRowCount()
   {
      // One row more than there are parameters: with 3 parameters there are 4 rows, and row 3 is
      // the empty row for entering a new parameter.
      return pathExpression.getParameterCount()+1;
   }


   public Object getValueAt(int rowIndex, int columnIndex)
   {
      // The trailing empty row and any index past it show null in every column.
      if (rowIndex >= pathExpression.getParameterCount()) return null;
      
      Parameter par = pathExpression.getParameter(rowIndex);
      switch (columnIndex)
      {
      case 0:
         return par.getSimpleName();

      case 1:
         return par.getValueType();
         
      }
      return null;
   }


   protected boolean isEditable()
   {
      return true;
   }
   
   
   protected void addNewRow(int rowIndex, int columnIndex, Object aValue)
   {
      
      // Defaults for the columns that were not edited: typing only a name into the empty row gives
      // an optional STRING parameter with that name, and picking only a type gives one named
      // "par".
      String newName = "par";
      SimpleType newType = SimpleTypes.STRING;
      boolean isOpt = true;

      switch (columnIndex)
      {
      case 0:
         newName = (String) aValue;
         break;

      case 1:
         newType = (SimpleType) aValue;
         break;
         
      case 2:
         isOpt = (Boolean) aValue;
         break;
      }


      Parameter par = new Parameter(pathExpression, newName, newType, isOpt);
      ArgumentDef argDef = pathExpression.insertParameter(rowIndex, par);
      pathExpression.logChange(ChangeState.NODE_CREATED, argDef);
      
      pathExpression.notifyViews();
   }

   
   protected void changeRowValue(int rowIndex, int columnIndex, Object aValue)
   {     
      // An edit on the row whose index equals the parameter count, which is the empty last row,
      // creates a parameter instead of changing one.
      if (rowIndex == pathExpression.getParameterCount())
      {
         addNewRow(rowIndex, columnIndex, aValue);
         return;
      }
      
      Parameter par = pathExpression.getParameter(rowIndex);
      switch (columnIndex)
      {
      case 0:
         String newName = (String) aValue;
         // A rename is passed to the expression's parameterNameChanged together with the
         // parameter, and the views are refreshed afterwards.
         if (pathExpression != null)
         {
            pathExpression.parameterNameChanged(par, newName);
            pathExpression.notifyViews();
            
         }
         else
         {
            par.setSimpleName(newName);
         }
         break;

      case 1:
         SimpleType newType = (SimpleType)aValue;
         // A type change is written straight to the parameter, and no views are notified here.
         par.setValueType(newType);
         break;
         
      case 2:
         Boolean opt = (Boolean)aValue;
         par.setRequired(opt);
         break;
      }
   }

}
