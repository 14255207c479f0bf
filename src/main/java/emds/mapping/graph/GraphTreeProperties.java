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
     * @return true for the tree of the target type
     */
    public boolean isTarget()
    {
        return target;
    }


    /**
     * Sets the position of the tree in the graph.
     */
    public void setPos(int x, int y)
    {
        this.xPos = x;
        this.yPos = y;
    }


    /**
     * @return the horizontal position, -1 if none was set
     */
    public int getXPos()
    {
        return xPos;
    }


    /**
     * @return the vertical position, -1 if none was set
     */
    public int getYPos()
    {
        return yPos;
    }


    /**
     * @return true if a position was set
     */
    public boolean hasPos()
    {
        return xPos >= 0 && yPos >= 0;
    }
}
