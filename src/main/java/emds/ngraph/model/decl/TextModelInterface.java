package emds.ngraph.model.decl;

/**
 * A node of a graph model that is shown as a text.
 */
public interface TextModelInterface extends NodeInterface
{
    /**
     * @return the text shown for the node
     */
    public String getTextContent();
}
