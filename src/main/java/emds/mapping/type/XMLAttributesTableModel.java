package emds.mapping.type;

import emds.util.BaseTableModel;
import emds.util.type.SimpleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Table model for a list of the attributes.
 */
public class XMLAttributesTableModel extends BaseTableModel {
    /**
     * Names are ordered by local part only, so names in different namespaces with equal local
     * parts compare as equal.
     */
    public static final Comparator<AttributeDef> attrComparator = new Comparator<AttributeDef>() {
        @Override
        public int compare(AttributeDef attr0, AttributeDef attr1) {
            return attr0.getSimpleName().compareTo(attr1.getSimpleName());
        }
    };

    private final List<XMLAttributeDef> xmlAttributes = new ArrayList<>();
    /**
     * Rows list the regular attributes first, then the attribute elements, each group sorted by
     * simple name. The attributes are copied at construction, so later additions to the definition
     * do not appear.
     */
    private final List<XMLElementDef> attrElements;

    public XMLAttributesTableModel(XMLElementDef def) {
        this.xmlAttributes.addAll(def.getXMLAttributeDefs());
        this.attrElements = def.getAttributeElements(true);
        Collections.sort(xmlAttributes, attrComparator);
        Collections.sort(attrElements, attrComparator);

        addColumnDefinition("Name", String.class);
        addColumnDefinition("Type", SimpleType.class);
        addColumnDefinition("Optional", Boolean.class);
    }

    public AttributeDef getAttribute(int rowIndex) {
        int attrCount = xmlAttributes.size();
        // Rows past the attribute count are offset into attrElements. For example, with 3
        // attributes, row 4 maps to attribute element 1.
        if (rowIndex < attrCount) {
            return xmlAttributes.get(rowIndex);
        } else {
            return attrElements.get(rowIndex - attrCount);
        }
    }

    /**
     * Returns the number of rows in the model. A
     * <code>JTable</code> uses this method to determine how many rows it
     * should display.  This method should be quick, as it
     * is called frequently during rendering.
     *
     * @return the number of rows in the model
     * @see #getColumnCount
     */
    @Override
    public int getRowCount() {
        return xmlAttributes.size() + attrElements.size();
    }

    /**
     * Returns the value for the cell at <code>columnIndex</code> and
     * <code>rowIndex</code>.
     *
     * @param rowIndex    the row whose value is to be looked up
     * @param columnIndex the column whose value is to be looked up
     * @return the value Object at the specified cell
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        AttributeDef attrDef = getAttribute(rowIndex);

        switch (columnIndex) {
            case 0:
                return attrDef.getSimpleName();
            case 1:
                return attrDef.getValueType();
            case 2:
                // The value is autoboxed to Boolean to match the declared column class.
                return attrDef.isOptional();
            default:
                return null;
        }
    }
}
