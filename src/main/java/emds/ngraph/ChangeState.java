package emds.ngraph;

/**
 * Kind of a change of a graph model (node or edge created or removed, element changed).
 */
public enum ChangeState
{
    /** a node was added to a structure */
    NODE_CREATED,
    /** an edge was added to a structure */
    EDGE_CREATED,
    /** a node was removed from a structure */
    NODE_REMOVED,
    /** an edge was removed from a structure */
    EDGE_REMOVED,
    /** the content of an element changed */
    CHANGED;
}
