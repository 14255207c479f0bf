package emds.mapping.type;

import emds.mapping.expr.PathExpression;
import emds.util.BaseTableModel;
import emds.util.LocalizedStringRepository;

import java.util.List;

/**
 * Table of keys with two columns: the key name and its comma-separated members.
 */
public class ElementKeysTableModel extends BaseTableModel {

    private List<ElementKey> keys;

    public ElementKeysTableModel() {
        addColumnDefinition(LocalizedStringRepository.get("tableColumn.key_name"), String.class);
        addColumnDefinition(LocalizedStringRepository.get("tableColumn.key_members"), String.class);
    }

    public void setKeys(List<ElementKey> keys) {
        // The list is used as given, not copied.
        this.keys = keys;
    }

    public ElementKey getKey(int index) {
        return this.keys.get(index);
    }

    public int indexOf(ElementKey key) {
        return this.keys.indexOf(key);
    }

    @Override
    public int getRowCount() {
        // Shows no rows until setKeys is called with a list.
        return keys != null ? keys.size() : 0;
    }

    /**
     * Gets the member names of a key
     * 
     * @param key --
     *        The key
     * @return --
     *        The list of member names
     */
    private static String getMembersOf(ElementKey key) {
        StringBuilder builder = new StringBuilder();
        for (PathExpression expr : key.getFields()) {
            // ", " goes only between members, so a key without fields gives an empty string.
            if (builder.length() > 0)
                builder.append(", ");
            builder.append(expr.toString());
        }
        return builder.toString();
    }

    /**
     * Return the value of the cell at [row, column].
     * @param rowIndex the row whose value is to be queried
     * @param columnIndex the column whose value is to be queried
     * @return the value Object at the specified cell
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        ElementKey key = this.keys.get(rowIndex);
        switch (columnIndex) {
            case 0:  return key.getName();
            case 1:  return getMembersOf(key);
            default: return null;
        }

    }

}
