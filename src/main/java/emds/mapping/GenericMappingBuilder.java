/*
 * Builds a tree of node mappings from a source XML element definition to a target one by matching
 * names (optionally ignoring case) and, for simple values, type assignability.
 * generateNodeMappings works on currentNodeMapping. Target attributes and simple child elements
 * get value edges from matching source attributes or simple elements. Each matched complex target
 * child gets a new node mapping in treeMapping, becomes current, and is processed recursively.
 * currentNodeMapping and mappingIndex are shared across the whole recursion, so every registered
 * node mapping gets the next index, starting at 1.
 */
package emds.mapping;

import emds.mapping.expr.InternalPathExpression;
import emds.mapping.expr.SelfNodeExpression;
import emds.mapping.expr.SelfPathExpression;
import emds.mapping.type.AttributeDef;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.XMLAttributeDef;
import emds.mapping.type.XMLElementDef;
import emds.util.type.SimpleType;

import java.util.LinkedList;

public class GenericMappingBuilder {

    private final TreeMapping treeMapping;
    private final boolean ignoreCase;

    /**
     * Starts at the tree root and points at the mapping whose target is being processed; it is
     * swapped during recursion.
     */
    private AbstractNodeMapping currentNodeMapping;
    /**
     * Pre-incremented before each use, so the first node mapping added gets index 1 and later ones
     * 2, 3 and so on across all recursion levels.
     */
    private int mappingIndex = 0;

    public GenericMappingBuilder(TreeMapping treeMapping, boolean ignoreCase) {
        this.treeMapping = treeMapping;
        this.ignoreCase = ignoreCase;
        this.currentNodeMapping = treeMapping;
    }

    /**
     * Call on a fresh builder to fill the whole tree; a second call reads the same root again
     * while mappingIndex keeps counting from where it stopped.
     */
    public void generateNodeMappings() {
        XMLElementDef sourceNodeDef = currentNodeMapping.getSource();
        XMLElementDef targetNodeDef = currentNodeMapping.getTarget();

        // Only source attributes of the same element are searched here, and a source attribute
        // counts only if its value type is assignable to the target attribute's type.
        for (XMLAttributeDef targetAttr : targetNodeDef.getXMLAttributeDefs()) {
            XMLAttributeDef sourceAttr = searchSourceXMLAttr(sourceNodeDef, targetAttr);
            if (sourceAttr != null) {
                InternalPathExpression sourceExpr = currentNodeMapping.buildPathExpression(sourceAttr);
                ValueMapping valueMapping = new AttributeMapping(sourceExpr, targetAttr);
                currentNodeMapping.addEdge(valueMapping, sourceAttr, targetAttr);
            }
        }
        for (BaseContentDef childDef : targetNodeDef.getChildDefs()) {
            // The cast assumes every child definition of a target element is an XMLElementDef; any
            // other kind throws ClassCastException.
            XMLElementDef targetChildDef = (XMLElementDef) childDef;
            if (targetChildDef.isSimple()) {
                XMLElementDef sourceAttr = searchSourceAttr(sourceNodeDef, targetChildDef);
                if (sourceAttr != null) {
                    // A repeated target element gets its own node mapping. If the source is
                    // repeated too, the mapping iterates over the source element itself and its
                    // value is the self node. Otherwise the mapping iterates over the source
                    // parent and reads the single source element by path.
                    if (targetChildDef.isMultiple()) {
                        if (sourceAttr.isMultiple()) {
                            NodeMapping nodeMapping = treeMapping.addNodeMapping(++mappingIndex, sourceAttr, targetChildDef);
                            SelfPathExpression path = new SelfPathExpression(sourceAttr, new SelfNodeExpression(sourceAttr.getName()));
                            InternalPathExpression sourceExpr = new InternalPathExpression(path);
                            NodeValueMapping valueMapping = new NodeValueMapping(sourceExpr, targetChildDef);
                            nodeMapping.addEdge(valueMapping, sourceAttr, targetChildDef);
                        } else {
                            NodeMapping nodeMapping = treeMapping.addNodeMapping(++mappingIndex, sourceNodeDef, targetChildDef);
                            InternalPathExpression sourceExpr = nodeMapping.buildPathExpression(sourceAttr);
                            ValueMapping valueMapping = new AttributeMapping(sourceExpr, targetChildDef);
                            nodeMapping.addEdge(valueMapping, sourceAttr, targetChildDef);
                        }
                    } else {
                        // A single-valued target element is fed directly from the current mapping,
                        // even if the matched source element is repeated.
                        InternalPathExpression sourceExpr = currentNodeMapping.buildPathExpression(sourceAttr);
                        ValueMapping valueMapping = new AttributeMapping(sourceExpr, targetChildDef);
                        currentNodeMapping.addEdge(valueMapping, sourceAttr, targetChildDef);
                    }
                }
            } else {
                // Complex children are matched by name alone, without any type check.
                XMLElementDef sourceChildDef = searchNode(sourceNodeDef, targetChildDef.getSimpleName());
                if (sourceChildDef != null) {
                    // The previous mapping is restored after recursion so that the remaining
                    // siblings of this child are attached to the parent mapping; the restore is
                    // not in a finally block, so an exception leaves the nested mapping current.
                    AbstractNodeMapping old = currentNodeMapping;
                    currentNodeMapping = treeMapping.addNodeMapping(++mappingIndex, sourceChildDef, targetChildDef);
                    generateNodeMappings();
                    currentNodeMapping = old;
                }
            }
        }
    }

    /**
     * Compares simple names only; with ignoreCase true, "Name" matches "NAME".
     */
    private boolean matches(AttributeDef source, String targetName) {
        String sourceName = source.getSimpleName();
        return ignoreCase ? sourceName.equalsIgnoreCase(targetName) : sourceName.equals(targetName);
    }

    // searches the complex children first, then one level below them
    private XMLElementDef searchNode(XMLElementDef sourceContext, String targetName) {
        // The first match in child order wins, and direct complex children always win over
        // grandchildren. For example, a target "Address" held only under a source child "Customer"
        // is found in the second pass. Deeper levels are never searched, and null means no match
        // within two levels.
        LinkedList<BaseContentDef> complexChildren = new LinkedList<BaseContentDef>();
        for (BaseContentDef sourceChild : sourceContext.getChildDefs()) {
            if (!sourceChild.isSimple()) {
                XMLElementDef source = (XMLElementDef) sourceChild;
                if (matches(source, targetName)) {
                    return source;
                } else {
                    complexChildren.add(sourceChild);
                }
            }
        }
        for (BaseContentDef complex : complexChildren) {
            for (BaseContentDef sourceChild : complex.getChildDefs()) {
                if (!sourceChild.isSimple()) {
                    XMLElementDef source = (XMLElementDef) sourceChild;
                    if (matches(source, targetName)) {
                        return source;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Looks only at the attributes of sourceContext, with no descent into children, and returns
     * the first one whose name matches and whose type fits, or null.
     */
    private XMLAttributeDef searchSourceXMLAttr(XMLElementDef sourceContext, XMLAttributeDef targetDef) {
        String targetName = targetDef.getSimpleName();
        SimpleType targetType = targetDef.getValueType();
        for (XMLAttributeDef source : sourceContext.getXMLAttributeDefs()) {
            if (matches(source, targetName) && targetType.isAssignableFrom(source.getValueType())) {
                return source;
            }
        }
        return null;
    }

    // searches the simple children first, then the simple children of the complex children
    private XMLElementDef searchSourceAttr(XMLElementDef sourceContext, AttributeDef targetDef) {
        // A direct simple child with the right name but an unassignable type is skipped, and the
        // search goes on, so a grandchild with a fitting type can still be returned.
        String targetName = targetDef.getSimpleName();
        SimpleType targetType = targetDef.getValueType();
        LinkedList<BaseContentDef> complexChildren = new LinkedList<BaseContentDef>();
        for (BaseContentDef sourceChild : sourceContext.getChildDefs()) {
            if (sourceChild.isSimple()) {
                XMLElementDef source = (XMLElementDef) sourceChild;
                if (matches(source, targetName) && targetType.isAssignableFrom(source.getValueType())) {
                    return source;
                }
            } else {
                complexChildren.add(sourceChild);
            }
        }
        for (BaseContentDef complex : complexChildren) {
            for (BaseContentDef sourceChild : complex.getChildDefs()) {
                if (sourceChild.isSimple()) {
                    XMLElementDef source = (XMLElementDef) sourceChild;
                    if (matches(source, targetName) && targetType.isAssignableFrom(source.getValueType())) {
                        return source;
                    }
                }
            }
        }
        return null;
    }
}
