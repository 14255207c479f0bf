package emds.ngraph.model.decl;

import emds.ngraph.ChangeInfo;

import java.awt.geom.Point2D;

/**
 * A node of a graph model that contains other nodes and edges.
 */
public interface StructuredElementInterface extends NodeInterface
{
    /**
     * Adds a node to this structure.
     *
     * @param newNode the node to add
     * @param position where the node is shown (may be null)
     * @param next the node before which the new node is placed (may be null)
     * @return true if the node was taken
     */
    public boolean addNode(NodeInterface newNode, Point2D position, NodeInterface next);


    /**
     * @return true if the node was removed
     */
    public boolean removeNode(NodeInterface node);


    /**
     * Adds an edge between two nodes to this structure.
     *
     * @return true if the edge was taken
     */
    public boolean addEdge(EdgeInterface newEdge, NodeInterface source, NodeInterface target);


    /**
     * @return true if the edge was removed
     */
    public boolean removeEdge(EdgeInterface edge);


    /**
     * Adds the nodes and edges of this structure to the change log as created.
     *
     * @param changeInfo the entry of this structure
     */
    public void getStructureInfo(ChangeInfo changeInfo);


    /**
     * Records the nodes and edges of this structure as created.
     */
    public void logSubStructure();


    /**
     * Removes the edges of this structure (and contained structures) that start or end at the node.
     *
     * @param node the node
     * @param considerChildren when true, also edges of nodes contained in the node
     */
    public void removeContainedRelatedEdges(NodeInterface node, boolean considerChildren);


    /**
     * @return the outermost structure containing this one (this one if it has no parent)
     */
    public StructuredElementInterface getTopLevelStructure();
}
