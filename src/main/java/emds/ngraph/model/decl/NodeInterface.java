package emds.ngraph.model.decl;

/**
 * A node of a graph model; it belongs to at most one structure (its parent).
 */
public interface NodeInterface extends GraphElementInterface
{
    /**
     * @param node a node
     * @return true if the node is this node or lies (directly or indirectly) inside it
     */
    public boolean contains(NodeInterface node);


    /**
     * @return the structure containing this node, or null
     */
    public StructuredElementInterface getStructParent();


    /**
     * @param parent the structure containing this node, null to detach it
     */
    public void setStructParent(StructuredElementInterface parent);
}
