package emds.epi.impl.modell.transform;

import org.w3c.dom.Document;

/**
 * A scenario element converter that changes the element's XML document in place; the
 * {@link ScenarioTransformer} parses the element before and stores the document after.
 */
public interface DOMTreeConverter extends ScenarioElementConverter
{
    /**
     * Converts the document of one element.
     *
     * @param document the element's XML document, changed in place.
     * @param transformer the running transformer (access to the other elements of the scenario).
     * @throws Exception if the element cannot be converted.
     */
    void transform(Document document, ScenarioTransformer transformer) throws Exception;
}
