package emds.mapping.proc.target;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A node list over a fixed list of nodes (search results, the children of a document).
 */
public class SimpleNodeList implements NodeList
{
    private final List<Node> nodes;


    public SimpleNodeList()
    {
        this.nodes = new ArrayList<Node>();
    }


    public SimpleNodeList(List<Node> nodes)
    {
        this.nodes = nodes;
    }


    /**
     * Adds a node at the end of the list.
     */
    public void add(Node node)
    {
        nodes.add(node);
    }


    @Override
    public Node item(int index)
    {
        if (index < 0 || index >= nodes.size())
        {
            return null;
        }
        return nodes.get(index);
    }


    @Override
    public int getLength()
    {
        return nodes.size();
    }
}
