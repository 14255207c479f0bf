/*
 * Table model listing the key definitions of one RootElementDef, one row per key with five text
 * columns: key type, key name, the owning element's display name, the comma-joined field paths and
 * the name of the referenced key. The rows live in a private list that the tree fills through
 * getAllKeyDefs; reload rebuilds that list, while add and remove edit it directly and fire the
 * matching row events so attached views stay in step.
 */
package emds.mapping.type;

import emds.mapping.expr.PathExpression;
import emds.util.BaseTableModel;
import emds.util.LocalizedStringRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * Table, mit Übersicht aller Elementkeys dieses Baums
 */
public class TreeKeysTableModel extends BaseTableModel {

    private RootElementDef treeTypeDef;
    private List<ElementKey> allKeys;
    public TreeKeysTableModel(RootElementDef treeTypeDef) {
        this.treeTypeDef = treeTypeDef;
        this.allKeys = new ArrayList<>();
        // getAllKeyDefs fills the passed list, so the list must be created first.
        treeTypeDef.getAllKeyDefs(allKeys);
        
        // The column order here must match the case numbers in getValueAt.
        addColumnDefinition(LocalizedStringRepository.get("tableColumn.key_type"), String.class);
        addColumnDefinition(LocalizedStringRepository.get("tableColumn.key_name"), String.class);
        addColumnDefinition(LocalizedStringRepository.get("tableColumn.element_name"), String.class);
        addColumnDefinition(LocalizedStringRepository.get("tableColumn.key_members"), String.class);
        addColumnDefinition(LocalizedStringRepository.get("tableColumn.reference"), String.class);
        
    }

    public void reload() {
        // Cleared first because getAllKeyDefs is handed the existing list; without this, reloading
        // would keep the old rows alongside the new ones.
        allKeys.clear();
        treeTypeDef.getAllKeyDefs(allKeys);
        fireCompleteChanged();
    }
    
    @Override
    public int getRowCount() {
        return allKeys.size();
    }

    public int indexOf(ElementKey key) {
        return allKeys.indexOf(key);
    }

    private static String getMembersOf(ElementKey key) {
        StringBuilder builder = new StringBuilder();
        // Joins the field paths in order with ", ", for example fields a and b/c give "a, b/c"; a
        // key with no fields yields an empty string.
        for(PathExpression expr : key.getFields()) {
            if (builder.length()>0) {
                builder.append(", ");
            }
            builder.append(expr.toString());
        }
        return builder.toString();
    }

    public ElementKey get(int index) {
        return allKeys.get(index);
    }

    public ElementKey lookupKey(String keyName) {
        // Linear search returning the first key with this exact name, or null when none matches.
        for(ElementKey key: allKeys) {
            if (key.getName().equals(keyName)) {
                return key;
            }
        }
        return null;
    }



    public void add(ElementKey key) {
        // Only the table's list grows and treeTypeDef is not touched, so a later reload keeps this
        // key only if the tree itself holds it.
        allKeys.add(key);
        int index = allKeys.size()-1;
        fireRowCreated(index);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        ElementKey key=allKeys.get(rowIndex);
        switch(columnIndex) {
            case 0: return key.getType();
            case 1: return key.getName();
            case 2: return key.getElementDef().getDisplayName();
            case 3: return getMembersOf(key);
            case 4: 
                // Keys without a referenced key show an empty string rather than null.
                ElementKey referencedKey=key.getReferencedKey();
                if (referencedKey!=null) {
                    return referencedKey.getName();
                }
                return "";
            default: return null;
        }
    }

    public void remove(int rowIndex) {
        // Removes the row and also detaches the key through XMLElementDef.removeKeyDef before
        // reporting the deleted index.
        ElementKey removedKey=allKeys.remove(rowIndex);
        XMLElementDef.removeKeyDef(removedKey);
        fireRowDeleted(rowIndex);
    }
}
