package emds.mapping.jaxen;

import emds.mapping.data.StructuredContent;

import java.util.HashMap;
import java.util.Map;

/**
 * The jaxen nodes made for one tree of source nodes. Jaxen tells nodes apart by identity, so each source
 * node (and each attribute and text of it) is represented by exactly one object per tree.
 */
final class NodeCache
{
    private final Map<Object, Object> nodes = new HashMap<Object, Object>();
    private DocumentNode document;


    /**
     * @return the node already known that equals the given one, or the given one, which is now known
     */
    @SuppressWarnings("unchecked")
    <T> T canonical(T node)
    {
        Object known = nodes.putIfAbsent(node, node);
        return known == null ? node : (T)known;
    }


    /**
     * @return the document node above the top element of the tree
     */
    DocumentNode getDocument(ElementNode top)
    {
        if (document == null)
        {
            document = new DocumentNode(this, top);
        }
        return document;
    }


    /**
     * @return the document node over the given content, which is the root of the tree
     */
    DocumentNode getDocument(StructuredContent content)
    {
        if (document == null)
        {
            document = new DocumentNode(this, content);
        }
        return document;
    }
}
