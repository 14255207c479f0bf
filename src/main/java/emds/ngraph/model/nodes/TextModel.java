package emds.ngraph.model.nodes;

import emds.ngraph.ChangeState;
import emds.ngraph.ChangeViews;
import emds.ngraph.model.decl.GraphElementInterface;
import emds.ngraph.model.decl.NodeInterface;
import emds.ngraph.model.decl.StructuredElementInterface;
import emds.ngraph.model.decl.TextModelInterface;

/**
 * Graph node shown as a text (attributes, parameters, literals); it belongs to a structure.
 */
public abstract class TextModel implements TextModelInterface
{
    /** the structure containing this node */
    protected StructuredElementInterface structParent;
    private String id;
    private final ChangeViews views = new ChangeViews();


    @Override
    public abstract String getTextContent();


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
    public StructuredElementInterface getStructParent()
    {
        return structParent;
    }


    @Override
    public void setStructParent(StructuredElementInterface parent)
    {
        this.structParent = parent;
    }


    /**
     * A text node contains no other node: only itself.
     */
    @Override
    public boolean contains(NodeInterface node)
    {
        return node == this;
    }


    @Override
    public void logChange()
    {
        views.record(ChangeState.CHANGED, structParent, this);
    }


    @Override
    public void notifyViews()
    {
        views.notifyViews(structParent);
    }


    /**
     * Forgets the views showing this element.
     */
    public void clearViewReferences()
    {
        views.clear();
    }


    @Override
    public String toString()
    {
        return String.valueOf(getTextContent());
    }
}
