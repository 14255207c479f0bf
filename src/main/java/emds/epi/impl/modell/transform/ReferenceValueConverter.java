/*
 * Walks the element tree from the document root and collapses each element whose child elements
 * form a reference into a single text value. A matching element gets its children replaced by the
 * joined text and is not descended into. For any other element, its child elements are checked in
 * turn.
 */
package emds.epi.impl.modell.transform;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Converts the references of an XStream stored element from the format 0 form (a node with the
 * fields of the reference as children) to the concatenated values that
 * {@link emds.epi.decl.modell.ReferenceConverter} and
 * {@link emds.epi.decl.modell.NamedReferenceConverter} write: <code>scenario:type:id[#alias]</code>
 * for a reference, <code>scenario:alias</code> for a named reference.
 */
public class ReferenceValueConverter implements DOMTreeConverter
{
    @Override
    public void logDescription(PrintWriter printWriter)
    {
        printWriter.println("store references as values");
    }

    @Override
    public void transform(Document document, ScenarioTransformer transformer) throws Exception
    {
        convert(document.getDocumentElement());
    }

    private static void convert(Element element)
    {
        Map<String, String> fields = new HashMap<String, String>();
        boolean onlyText = true;
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                Element childElement = (Element) child;
                // Fields are keyed by tag name, so a repeated tag keeps its last value and counts
                // only once.
                fields.put(childElement.getTagName(), childElement.getTextContent());
                // If any field has nested elements, this element cannot be a reference, though its
                // children are still searched below.
                onlyText &= childElement.getElementsByTagName("*").getLength() == 0;
            }
        }

        String value = null;
        // The size check allows no extra fields: exactly refID, refScenarioID and refType, plus
        // alias if present. For example, s1, T and 42 with alias a give "s1:T:42#a".
        if (onlyText && fields.size() == (fields.containsKey("alias") ? 4 : 3) && fields.containsKey("refID")
            && fields.containsKey("refScenarioID") && fields.containsKey("refType"))
        {
            value = fields.get("refScenarioID") + ':' + fields.get("refType") + ':' + fields.get("refID");
            if (fields.get("alias") != null)
            {
                value += '#' + fields.get("alias");
            }
        }
        else if (onlyText && fields.size() == 2 && fields.containsKey("scenarioID") && fields.containsKey("alias"))
        {
            // A named reference has just scenarioID and alias, so s1 and a give "s1:a".
            value = fields.get("scenarioID") + ':' + fields.get("alias");
        }

        if (value != null)
        {
            // Setting the text content removes all child elements, leaving only the joined value.
            element.setTextContent(value);
            return;
        }

        // Elements that do not match, including leaves, are searched further down for references.
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                convert((Element) child);
            }
        }
    }
}
