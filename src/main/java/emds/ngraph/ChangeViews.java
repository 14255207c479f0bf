package emds.ngraph;

import emds.ngraph.model.decl.GraphElementInterface;
import emds.ngraph.model.decl.StructuredElementInterface;
import emds.ngraph.model.nodes.StructuredElement;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The views of one graph element and the changes recorded for them but not yet handed over.
 * Changes are handed to the element's own views and then to the views of the structures containing it.
 */
public final class ChangeViews
{
    private static final Logger logger = Logger.getLogger("emds.ngraph");

    private final List<Consumer<ChangeInfo>> views = new CopyOnWriteArrayList<Consumer<ChangeInfo>>();
    private ChangeInfo pending = new ChangeInfo();


    /**
     * Forgets all views.
     */
    public void clear()
    {
        views.clear();
    }


    /**
     * Records a change to be handed to the views by the next {@link #notifyViews}.
     *
     * @return the recorded entry
     */
    public synchronized ChangeInfo record(ChangeState state, StructuredElementInterface structure,
        GraphElementInterface element)
    {
        return pending.add(state, structure, element);
    }


    /**
     * Hands the recorded changes to the own views and to those of the structures containing the element.
     *
     * @param parent the structure containing the element (may be null)
     */
    public void notifyViews(StructuredElementInterface parent)
    {
        ChangeInfo changes;
        synchronized (this)
        {
            if (pending.isEmpty())
            {
                return;
            }
            changes = pending;
            pending = new ChangeInfo();
        }
        if (logger.isLoggable(Level.FINEST))
        {
            logger.finest("model changes:\n" + changes);
        }
        deliver(changes);
        propagate(parent, changes);
    }


    /**
     * Hands the changes to the own views.
     */
    public void deliver(ChangeInfo changes)
    {
        for (Consumer<ChangeInfo> view : views)
        {
            view.accept(changes);
        }
    }


    /**
     * Hands the changes to the views of the structure and of the structures containing it.
     */
    public static void propagate(StructuredElementInterface parent, ChangeInfo changes)
    {
        if (parent instanceof StructuredElement)
        {
            ((StructuredElement)parent).fireChanges(changes);
        }
    }
}
