/*
 * Offers all Cardinality constants as choices in a property selector and returns the chosen one
 * typed as Cardinality.
 */
package emds.ngraph.tree.model;

import ixvarex.ui.framework.impl.PropertySelector;

/**
 * Auswahldialog fuer die Kardinalitaet einer Strukturbeziehung
 */
public class CardinalityEditor extends PropertySelector
{
    public CardinalityEditor()
    {
        super(Cardinality.values());
    }
    
    
    @Override
    public Cardinality getValue()
    {
        return (Cardinality)super.getValue();
    }
}
