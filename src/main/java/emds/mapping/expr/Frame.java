/*
 * Per-scope evaluation state in a chain of frames, each linking to the frame it was created from
 * and all sharing one global mapping context. A frame holds the current node set with a position
 * and size, a segment number inherited from its parent, values for invocation results, and node
 * iterators whose closing is deferred until release. duplicate starts a child frame over a copy of
 * the node set.
 */
package emds.mapping.expr;

import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jaxen.Navigator;
import org.jaxen.util.SingletonList;

public class Frame {
    private final MappingContext global;

    private Frame old = null;
    /**
     * Iterators registered through defereClose, all closed by release.
     */
    private LinkedList<NodeIterator> cleanupList = new LinkedList<NodeIterator>();
    private int position = 0;
    private List<StructuredNode> nodeSet;
    private int size;
    
    private Map<InvocationResult,Object> resultValues;

    private int segnum;
    
    
    Frame(Frame frame, MappingContext global) {
        this.global = global;
        old = frame;
        nodeSet = Collections.EMPTY_LIST;
        size = 0;
        position = 0;
        // The segment number is inherited from the parent, so it stays the same until setSegnum
        // changes it.
        if(frame != null)
            segnum = frame.segnum;
    }

    public void setInvocationResultValues(List<InvocationResult> resultDefs, Map<String, Object> values) {
        if(resultValues == null)
            resultValues  = new HashMap<>();
        // Values are looked up by each result's display name; a name missing from the map stores
        // null, so containsInvocationResult then reports true while getInvocationResult returns
        // null.
        for(InvocationResult resultDef : resultDefs) {
            String parName = resultDef.getDisplayName();
            Object value = values.get(parName);
            resultValues.put(resultDef, value);
        }
    }
    
    public boolean containsInvocationResult(InvocationResult outputParameter) {
        if(resultValues == null)
            return false;
        return resultValues.containsKey(outputParameter);
    }
    
    public Object getInvocationResult(InvocationResult outputParameter) {
        if(resultValues == null)
            return null;
        return resultValues.get(outputParameter);
    }
    
    final void setSegnum(int segnum) {
        this.segnum = segnum;
    }
    
    final int getSegnum() {
        return segnum;
    }

    final int getPSegnum() {
        if (old == null)
            return 0;
        else
            return old.segnum;
    }

    final void release() throws Exception {
        // Iterators were added at the front, so they close in reverse order of registration.
        for (NodeIterator it : cleanupList) {
            it.close();
        }
    }
    
    final void defereClose(NodeIterator iterator) {
        cleanupList.addFirst(iterator);
    }
    
    
    
    final Frame getParent() {
        return old;
    }

    public final int getPosition() {
        return position;
    }

    public final void setPosition(int pos) {
        position = pos;
    }

    final StructuredNode getSource() {
        // The source is the first node of the node set, or null when there is none.
        if(nodeSet == null || nodeSet.isEmpty())
            return null;
        else
            return nodeSet.get(0);
    }
    
    final void setSource(StructuredNode source) {
        nodeSet = new SingletonList(source);
    }

    public Frame duplicate() {
        // The copy links to this frame as its parent and starts at position 0.
        Frame result = new Frame(this,global);
        if (nodeSet != null) {
            List newSet = new ArrayList(nodeSet.size());
            newSet.addAll(nodeSet);
            result.setNodeSet(newSet);
        }
        return result;
    }

    public void setNodeSet(List nodeSet) {
        this.nodeSet = nodeSet;
        size = nodeSet.size();
        // Keeps the position inside the new set: for example, a position of 3 with a two-node set
        // falls back to 0.
        if (position >= size) {
            position = 0;
        }
    }

    public MappingContext getGlobalContext() {
        return global;
    }

    public Navigator getNavigator() {
        return global.getNavigator();
    }

    public List getNodeSet() {
        return nodeSet;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
 
}
