package emds.ngraph.model.nodes;

import emds.ngraph.ChangeInfo;
import emds.ngraph.ChangeState;
import emds.ngraph.ChangeViews;
import emds.ngraph.model.decl.EdgeInterface;
import emds.ngraph.model.decl.GraphElementInterface;
import emds.ngraph.model.decl.NodeInterface;
import emds.ngraph.model.decl.StructuredElementInterface;

import java.awt.geom.Point2D;

/**
 * Graph node that contains other nodes and edges (mapping editor model). It records the changes of its
 * structure and hands them to its views (and those of the containing structures) on {@link #notifyViews()}.
 */
public abstract class StructuredElement implements StructuredElementInterface
{
    private String id;
    private StructuredElementInterface structParent;
    private final ChangeViews views = new ChangeViews();


    @Override
    public String getId()
    {
        return id;
    }


    @Override
    public void setId(String id)
    {
        this.id = id;
    }


    @Override
    public StructuredElementInterface getStructParent()
    {
        return structParent;
    }


    @Override
    public void setStructParent(StructuredElementInterface parent)
    {
        this.structParent = parent;
    }


    @Override
    public StructuredElementInterface getTopLevelStructure()
    {
        StructuredElementInterface top = this;
        while (top.getStructParent() != null)
        {
            top = top.getStructParent();
        }
        return top;
    }


    /**
     * Whether the node is this structure or is contained in it (through its chain of parents).
     */
    @Override
    public boolean contains(NodeInterface node)
    {
        NodeInterface current = node;
        while (current != null)
        {
            if (current == this)
            {
                return true;
            }
            current = current.getStructParent();
        }
        return false;
    }


    @Override
    public abstract GraphElementInterface makeClone();


    /**
     * Removes a node; a structure that holds removable nodes overrides this.
     *
     * @return false: this structure holds no removable nodes
     */
    @Override
    public boolean removeNode(NodeInterface node)
    {
        return false;
    }


    @Override
    public abstract boolean addNode(NodeInterface newNode, Point2D position, NodeInterface next);


    @Override
    public abstract boolean addEdge(EdgeInterface newEdge, NodeInterface source, NodeInterface target);


    @Override
    public abstract boolean removeEdge(EdgeInterface edge);


    @Override
    public abstract void getStructureInfo(ChangeInfo changeInfo);


    @Override
    public abstract void logSubStructure();


    @Override
    public abstract void removeContainedRelatedEdges(NodeInterface node, boolean considerChildren);


    /**
     * Records that this element changed.
     */
    @Override
    public void logChange()
    {
        views.record(ChangeState.CHANGED, structParent, this);
    }


    /**
     * Records that this element changed together with its whole structure (e.g. the namespaces all its
     * names depend on).
     */
    public void logChanged()
    {
        ChangeInfo entry = views.record(ChangeState.CHANGED, structParent, this);
        getStructureInfo(entry);
    }


    /**
     * Records a change of an element of this structure.
     */
    public void logChange(ChangeState state, GraphElementInterface element)
    {
        views.record(state, this, element);
    }


    /**
     * Records a change of a node of this structure shown at the given position.
     */
    public void logChange(ChangeState state, NodeInterface node, Point2D position)
    {
        views.record(state, this, node).setPosition(position);
    }


    /**
     * Records a change of a node of this structure placed before the given sibling.
     */
    public void logChange(ChangeState state, GraphElementInterface element, NodeInterface next)
    {
        views.record(state, this, element).setNext(next);
    }


    @Override
    public void notifyViews()
    {
        views.notifyViews(structParent);
    }


    /**
     * Hands changes to the views of this structure and of the structures containing it.
     */
    public void fireChanges(ChangeInfo changes)
    {
        views.deliver(changes);
        ChangeViews.propagate(structParent, changes);
    }


    /**
     * Forgets the views showing this element.
     */
    public void clearViewReferences()
    {
        views.clear();
    }


    /**
     * Writes a short description (kind and identifier) of this element.
     */
    public void writeInfo(StringBuilder builder)
    {
        builder.append(getClass().getSimpleName());
        if (id != null)
        {
            builder.append(' ').append(id);
        }
    }
}
