/*
 * Gives an edge an identifier and a change queue. logChange records a CHANGED entry against the
 * containing structure, and notifyViews hands the queued entries to this edge's views and then up
 * the chain of containing structures.
 */
package emds.ngraph.model.edges;

import emds.ngraph.ChangeState;
import emds.ngraph.ChangeViews;
import emds.ngraph.model.decl.EdgeInterface;
import emds.ngraph.model.decl.GraphElementInterface;
import emds.ngraph.model.decl.NodeInterface;
import emds.ngraph.model.decl.StructuredElementInterface;

/**
 * Base of the edges of a graph model; subclasses hold source and target.
 */
public abstract class EdgeModel implements EdgeInterface
{
    private String id;
    /**
     * Passed with each recorded change and used as the start of propagation; when null, changes
     * reach only this edge's own views.
     */
    private StructuredElementInterface structParent;
    private final ChangeViews views = new ChangeViews();


    @Override
    public abstract NodeInterface getSource();


    @Override
    public abstract NodeInterface getTarget();


    @Override
    public abstract void setSource(NodeInterface source);


    @Override
    public abstract void setTarget(NodeInterface target);


    @Override
    public abstract GraphElementInterface makeClone();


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
    public void logChange()
    {
        // Only queues the entry; views see nothing until notifyViews, which delivers all queued
        // entries together as one change log.
        views.record(ChangeState.CHANGED, structParent, this);
    }


    @Override
    public void notifyViews()
    {
        views.notifyViews(structParent);
    }


    /**
     * Writes a short description (kind, identifier and source) of this edge.
     */
    protected void writeInfo(StringBuilder builder)
    {
        builder.append(getClass().getSimpleName());
        if (id != null)
        {
            builder.append(' ').append(id);
        }
        // The source is optional, so the text may be "Edge e1" rather than "Edge e1 from n".
        NodeInterface source = getSource();
        if (source != null)
        {
            builder.append(" from ").append(source);
        }
    }


    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        writeInfo(builder);
        return builder.toString();
    }
}
