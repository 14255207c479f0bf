package emds.ngraph;

import emds.ngraph.model.decl.GraphElementInterface;
import emds.ngraph.model.decl.NodeInterface;
import emds.ngraph.model.decl.StructuredElementInterface;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A tree of changes of a graph model: each entry records what happened (state) to which element
 * inside which structure; an entry may hold the changes of the element's own substructure.
 * The root entry of a change log has no state and only holds entries.
 */
public class ChangeInfo
{
    private final ChangeState state;
    private final StructuredElementInterface structure;
    private final GraphElementInterface element;
    private Point2D position;
    private NodeInterface next;
    private final List<ChangeInfo> entries = new ArrayList<ChangeInfo>();


    /**
     * Creates an empty change log (root entry).
     */
    public ChangeInfo()
    {
        this(null, null, null);
    }


    /**
     * Creates one change entry.
     *
     * @param state what happened
     * @param structure the structure the element belongs to (may be null)
     * @param element the changed element
     */
    public ChangeInfo(ChangeState state, StructuredElementInterface structure, GraphElementInterface element)
    {
        this.state = state;
        this.structure = structure;
        this.element = element;
    }


    /**
     * Records a change as entry of this one.
     *
     * @param changeState what happened
     * @param parent the structure the element belongs to
     * @param changed the changed element
     * @return the new entry, to which changes of the element's substructure may be added
     */
    public ChangeInfo add(ChangeState changeState, StructuredElementInterface parent, GraphElementInterface changed)
    {
        ChangeInfo entry = new ChangeInfo(changeState, parent, changed);
        entries.add(entry);
        return entry;
    }


    /**
     * @return the position at which a created node is placed, or null
     */
    public Point2D getPosition()
    {
        return position;
    }


    public void setPosition(Point2D position)
    {
        this.position = position;
    }


    /**
     * @return the sibling before which a created node is placed, or null
     */
    public NodeInterface getNext()
    {
        return next;
    }


    public void setNext(NodeInterface next)
    {
        this.next = next;
    }


    public boolean isEmpty()
    {
        return entries.isEmpty();
    }


    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        write(builder, 0);
        return builder.toString();
    }


    private void write(StringBuilder builder, int depth)
    {
        if (state != null)
        {
            for (int i = 0; i < depth; i++)
            {
                builder.append("  ");
            }
            builder.append(state).append(' ').append(element).append(" in ").append(structure).append('\n');
        }
        for (ChangeInfo entry : entries)
        {
            entry.write(builder, state == null ? depth : depth + 1);
        }
    }
}
