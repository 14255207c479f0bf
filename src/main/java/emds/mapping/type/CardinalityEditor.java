package emds.mapping.type;

import ixvarex.ui.framework.impl.PropertySelector;

/**
 * Selector editor for editing multiplicities
 */
public class CardinalityEditor extends PropertySelector {

    /**
     * Creates an editor for multiplicity
     */
    public CardinalityEditor() {
        super(Cardinality.values());
    }

    /**
     * Gets the edited cardinality value
     * 
     * @return --
     *         The value
     */
    @Override
    public Cardinality getValue() {
        // All the choices passed in are Cardinality constants, which this cast relies on.
        return (Cardinality)super.getValue();
    }

}
