/*
 * Jaxen document node at the root of a tree of jaxen nodes. Built with a top element, its single
 * child is that element; built with content, its children are ElementNodes made from the content's
 * children, passed through the shared NodeCache and given this document as parent. The child list
 * is computed on the first call and then kept.
 */
package emds.mapping.jaxen;

import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jaxen.JaxenRuntimeException;

/**
 * Jaxen document node: the root above the top source element, or over source content that is no element
 * (whose children are then the top elements).
 */
final class DocumentNode
{
    private final NodeCache cache;
    private final ElementNode top;
    private final StructuredContent content;
    private List<Object> children;


    DocumentNode(NodeCache cache, ElementNode top)
    {
        this.cache = cache;
        this.top = top;
        this.content = null;
    }


    DocumentNode(NodeCache cache, StructuredContent content)
    {
        this.cache = cache;
        this.top = null;
        this.content = content;
    }


    /**
     * @return the content the document stands for: the source content or the top source element
     */
    StructuredContent getContent()
    {
        return top != null ? top.getNode() : content;
    }


    List<Object> getChildren()
    {
        if (children == null)
        {
            // With a top element the content is not read at all.
            if (top != null)
            {
                children = Collections.<Object>singletonList(top);
            }
            else
            {
                List<Object> result = new ArrayList<Object>();
                try
                {
                    NodeIterator it = content.getChildren();
                    try
                    {
                        while (it.hasNext())
                        {
                            // Each child goes through the cache's canonical method, as ElementNode
                            // does for its own children, and gets this document as parent.
                            ElementNode child = cache.canonical(new ElementNode(it.next(), cache));
                            child.setParent(this);
                            result.add(child);
                        }
                    }
                    finally
                    {
                        // The iterator is closed also when reading a child fails.
                        it.close();
                    }
                }
                catch (Exception e)
                {
                    throw new JaxenRuntimeException(e);
                }
                // The list is stored only after all children were read; if reading throws,
                // children stays null and the next call reads again.
                children = Collections.unmodifiableList(result);
            }
        }
        return children;
    }


    String getStringValue()
    {
        StringBuilder builder = new StringBuilder();
        for (Object child : getChildren())
        {
            // Both branches of getChildren hold only ElementNodes, so the cast holds; a document
            // without children gives "".
            builder.append(((ElementNode)child).getStringValue());
        }
        return builder.toString();
    }


    @Override
    public String toString()
    {
        return "DocumentNode[" + getContent() + "]";
    }
}
