package emds.ngraph.model.decl;

/**
 * An edge of a graph model, leading from a source node to a target node.
 */
public interface EdgeInterface extends GraphElementInterface
{
    public NodeInterface getSource();


    public NodeInterface getTarget();


    public void setSource(NodeInterface source);


    public void setTarget(NodeInterface target);
}
