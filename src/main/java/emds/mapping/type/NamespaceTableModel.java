package emds.mapping.type;

import emds.util.BaseTableModel;
import emds.util.LocalizedStringRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * A TableModel for the namespaces which occur in the mapping script.
 *
 */
public class NamespaceTableModel extends BaseTableModel
{
	private static final long serialVersionUID = 1L;
	
	private List<NamespaceDeclaration> namespaces;
	private boolean uriEditable = false;

    public NamespaceTableModel()
    {
        addColumnDefinition(LocalizedStringRepository.get("description.prefix"), String.class);
        addColumnDefinition(LocalizedStringRepository.get("description.namespace_uri"), String.class);
        // Kept non-null: setNamespaces falls back to an empty list when passed null.
        namespaces = new ArrayList<NamespaceDeclaration>(); // empty list as default
    }

    public void setUriEditable(boolean uriEditable)
    {
        this.uriEditable = uriEditable;
    }

    public BasicNamespaceContext getNamespaces()
    {
        BasicNamespaceContext result = new BasicNamespaceContext();
        for (NamespaceDeclaration pair : namespaces)
        {
            String prefix = pair.getPrefix();
            String uri = pair.getNamespaceURI();
            // Rows with an empty prefix or URI are dropped. The default namespace comes back under
            // "dns", not "", because setNamespaces renamed it.
            if (prefix.length() != 0 && uri.length() != 0)
                result.put(prefix, uri);
        }

        return result;
    }

    /**
     * Sets the dataset to be displayed in the table model rows
     * @param namespaces The namespaces (A list of prefix,namespaceURI pairs)
     */
    public void setNamespaces(BasicNamespaceContext namespaces)
    {
        if (namespaces != null)
        {
            // The empty prefix is renamed on the pair objects themselves, not on copies made here.
            this.namespaces = namespaces.getNamespacePairs();
            // an empty prefix is shown as "dns"
            for (NamespaceDeclaration pair : this.namespaces)
            {
                String prefix = pair.getPrefix();
                if (prefix.equals(""))
                    pair.setPrefix("dns");
            }
        }
        else
            this.namespaces = new ArrayList<NamespaceDeclaration>();

        fireCompleteChanged();
    }

    /**
     * Updates the namespace table content.
     * If the prefix is already assigned, its namespace URI is replaced by the given one.
     * Otherwise a new namespace assignment is added to the set.
     * @param newPrefix The prefix under which the namespace URI is to be registered
     * @param newNamespaceURI The namespace URI to be registered.
     */
    public void updateNamespaces(String newPrefix, String newNamespaceURI)
    {
        // A null or empty URI is ignored. newPrefix must not be null.
        if (newNamespaceURI == null || newNamespaceURI.equals(""))
            return;

        if (newPrefix.equals(""))
            newPrefix = "dns";
        
        int rowIndex = 0;
        // Linear search: the first row with this prefix is updated, and later duplicates stay
        // unchanged.
        for (NamespaceDeclaration pair : namespaces)
        {
            String prefix = pair.getPrefix();
            if (prefix.equals(newPrefix))
            {
                // if namespaceURI is already contained exactly like that, don't change anything
                String namespace = pair.getNamespaceURI();
                if (!namespace.equals(newNamespaceURI))
                {
                    pair.setURI(newNamespaceURI);
                    // Column 1 holds the URI.
                    fireTableCellUpdated(rowIndex, 1);
                }
                return;
            }

            rowIndex++;
        }

        // rowIndex now is the end of the namespaces list
        namespaces.add(new NamespaceDeclaration(newPrefix, newNamespaceURI));
        // After the loop, rowIndex equals the old size, which is the index of the appended row.
        fireRowCreated(rowIndex);
    }

    /**
     * Removes the specified namespace/prefix pair from the dataset, fires change events to the listeners of this model.
     * @param rowIndex The row to be removed
     */
    public void removeRow(int rowIndex)
    {
        namespaces.remove(rowIndex);
        fireRowDeleted(rowIndex);
    }

    public int addNewRow()
    {
        int rowIndex = namespaces.size();
        addNewRow(rowIndex);
        return rowIndex;
    }

    /**
     * Inserts a placeholder prefix/URI pair at the given row.
     */
    public void addNewRow(int rowIndex)
    {
        // Row 3 gets "prefix3"/"url3". These placeholders may duplicate prefixes already in the
        // list.
        String prefix = "prefix" + rowIndex;
        String url = "url" + rowIndex;
        NamespaceDeclaration decl = new NamespaceDeclaration(prefix, url);
        // rowIndex must lie between 0 and size(); anything else throws IndexOutOfBoundsException.
        namespaces.add(rowIndex, decl);

        fireRowCreated(rowIndex);
    }

    /**
     * Gets the number of rows in this dataset.
     * @return The rowcount.
     */
    @Override
    public int getRowCount()
    {
        return namespaces != null ? namespaces.size() : 0;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        if (columnIndex == 0)
        {
            NamespaceDeclaration pair = namespaces.get(rowIndex);
            return pair.getPrefix();
        }

        if (columnIndex == 1)
        {
            NamespaceDeclaration pair = namespaces.get(rowIndex);
            return pair.getNamespaceURI();
        }

        // Columns other than 0 and 1 yield null.
        return null;
    }

    /**
     * Returns true for the prefix column; other columns are editable only if uriEditable is set.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        // The prefix column is always editable; the URI column only after setUriEditable(true).
        return columnIndex == 0 || uriEditable;
    }

    protected void changeRowValue(int rowIndex, int columnIndex, Object columnValue)
    {
        NamespaceDeclaration decl = namespaces.get(rowIndex);
        // No check for duplicate prefixes; a null columnValue throws.
        if (columnIndex == 0)
            decl.setPrefix(columnValue.toString());
        
        if (columnIndex == 1)
            decl.setURI(columnValue.toString());
    }

}
