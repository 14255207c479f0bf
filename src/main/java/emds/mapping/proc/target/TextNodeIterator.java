package emds.mapping.proc.target;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Node;

/**
 * Iterates over the chain of text nodes of a {@link TextNodeList}.
 */
public class TextNodeIterator implements Iterator<Node>
{
    private final TextNodeList list;
    private TextNode next;
    private TextNode last;


    public TextNodeIterator(TextNodeList list)
    {
        this.list = list;
        this.next = list.first;
    }


    @Override
    public boolean hasNext()
    {
        return next != null;
    }


    @Override
    public Node next()
    {
        if (next == null)
        {
            throw new NoSuchElementException("no more text nodes");
        }
        last = next;
        next = next.next;
        return last;
    }


    /**
     * Removes the text node returned last from the list.
     */
    @Override
    public void remove()
    {
        if (last == null)
        {
            throw new IllegalStateException("next() was not called");
        }
        list.remove(last);
        last = null;
    }
}
