package emds.ngraph.model.decl;

/**
 * Common interface of the nodes and edges of a graph model.
 */
public interface GraphElementInterface
{
    /**
     * @return the identifier of the element (may be null)
     */
    public String getId();


    public void setId(String id);


    /**
     * @return a copy of this element, not attached to any structure
     */
    public GraphElementInterface makeClone();


    /**
     * Records that this element changed.
     */
    public void logChange();


    /**
     * Hands the recorded changes to the views showing the model.
     */
    public void notifyViews();
}
