package emds.ngraph.tree.model;

import emds.ngraph.model.decl.SegmentedEdgeInterface;

/**
 * Interface fuer Beziehungen in TreeGraphs
 */
public interface TreeNodeRelationshipInterface extends SegmentedEdgeInterface
{
    /**
     * liefert die Kardinalitaet fuer die Beziehung zwischen dem Elternelement und
     * dem Kindelement zurueck. Es kann nur eine Beziehung mit genau einem Kindelement
     * bestehen!
     * 
     * @return Cardinality
     */
    public emds.mapping.type.Cardinality getCardinality();
    
    
    /**
     * setzt die Kardinalitaet fuer die Beziehung von Eltern- zu Kindelement.
     * 
     * @param cardinality Kardinalitaet
     */
    public void setCardinality(emds.mapping.type.Cardinality cardinality);
}
