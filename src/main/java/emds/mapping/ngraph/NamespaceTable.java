package emds.mapping.ngraph;

import emds.mapping.type.NamespaceTableModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A single sided table showing a configurable list of namespaces for
 * dropdown in the transformation editor
 *
 */
public class NamespaceTable extends JTable {
   static final long serialVersionUID = 0L;

   @Override
   public NamespaceTableModel getModel() {
      // The cast holds because the only constructor passes a NamespaceTableModel to JTable;
      // installing another model type through setModel would make this throw ClassCastException.
      return (NamespaceTableModel) super.getModel();
   }

   /**
    * Creates a namespace table with single selection and a limited prefix column width.
    * @param tableModel The namespace table model to be used by the table    */
   public NamespaceTable(NamespaceTableModel tableModel) {
      super(tableModel);

      ListSelectionModel propertySelectionModel = getSelectionModel();
      propertySelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      // set the column width of the first column
      TableColumnModel namespaceColumnModel = getColumnModel();
      // Column 0 is the prefix column; capping it at 100 pixels leaves the remaining width to the
      // other columns.
      TableColumn prefixColumn = namespaceColumnModel.getColumn(0);
      prefixColumn.setMaxWidth(100);
      
   }

   public JButton createAddButton(String title) {
      JButton addNsButton = new JButton(title);
      addNsButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent event) {
            // Each click adds a new row through the model; placing the button in a container is
            // left to the caller.
            getModel().addNewRow();
         }
      });
      return addNsButton;
   }

   public JButton createRemoveButton(String title) {
      JButton removeNsButton = new JButton(title);
      removeNsButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent event) {
            int rowIndex = getSelectedRow();
            // getSelectedRow returns -1 when nothing is selected, so a click without a selection
            // does nothing.
            if(rowIndex >= 0) {
               getModel().removeRow(rowIndex);
            }
         }
      });
      return removeNsButton;
   }
}
