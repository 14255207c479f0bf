package emds.mapping.graph;

/**
 * Display properties of one type tree of a mapping graph: which side it is shown on and where.
 */
public class GraphTreeProperties
{
    private final boolean target;
    private int xPos = -1;
    private int yPos = -1;


    /**
     * @param isTarget true for the tree of the target type (right side), false for the source type (left side)
     */
    public GraphTreeProperties(boolean isTarget)
    {
        this.target = isTarget;
    }


    /**
     * Sets the position of the tree in the graph.
     */
    public void setPos(int x, int y)
    {
        this.xPos = x;
        this.yPos = y;
    }
}
