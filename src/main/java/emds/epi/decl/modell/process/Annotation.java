package emds.epi.decl.modell.process;

import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * Represents an annotation in the diagram.
 * Annotations contain text with a reference to a flow object.
 *
 */
public class Annotation extends DiagrammElement
{
    /**
     * The text to display in the annotation.
     */
    private String displayText = "";
    /**
     * The diagram element associated with the annotation.
     */
    private FlowObject associatedDiagramElement;
    /**
     * The x-position of the annotation.
     */
    private int xpos;
    /**
     * The y-position of the annotation.
     */
    private int ypos;

    /**
     * Constructor
     * @param id db unique id of the annotation  (Diagram scope).
     */
    public Annotation(int id)
    {
        super(id);
    }

    /** {@inheritDoc}  */
    @Override
    public Annotation clone()
    {
        // The inherited clone resets the id and the model, while the associated element is shared
        // with the original.
        Annotation cloned = (Annotation) super.clone();
        return cloned;
    }

    /**
     * Get current annotation text
     * @return String containing the annotation text.
     */
    public String getText()
    {
        return displayText;
    }

    /**
     * Set the annotation text
     * @param text String containing the annotation text.
     */
    public void setText(String text)
    {
        this.displayText = text;
    }

    /**
     * Retrieve the current position of the annotation
     * @return a java.awt.Point containing the x,y coodinates of the annotation.
     */
    public Point getLocation()
    {
        // A new Point is returned on each call, so changing it does not move the annotation.
        return new Point(xpos, ypos);
    }

    /**
     * Set the position of the Annotation.
     * The new coordinates are truncated to Integer values.
     * @param location a Point2D containing to specify the new position of the annotation.
     */
    public void setLocation(Point2D location)
    {
        // The cast truncates toward zero, so 12.9 becomes 12 and -3.7 becomes -3.
        xpos = (int) location.getX();
        ypos = (int) location.getY();
    }


    /**
     * Retrieve the diagram element associated with the annotation.
     * @return Diagram element of the annotation.
     */
    public FlowObject getAssociatedDiagramElement()
    {
        return associatedDiagramElement;
    }

    /**
     * Set the diagram element assocated with the annotation.
     * @param element diagram element associated with the annotation.
     */
    public void setAssociatedDiagramElement(FlowObject element)
    {
        associatedDiagramElement = element;
    }
}
