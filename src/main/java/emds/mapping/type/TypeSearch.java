package emds.mapping.type;

import java.util.Iterator;
import java.util.List;

/**
 * Helps to find matching attributes/elements from primary name.
 */
public class TypeSearch {
    /**
     * The search text is lowercased once here, so every match below is a case-insensitive
     * substring test against lowercased simple names.
     */
    private String lowerTitle;

    /**
     * Try to find a respective match for a new node in the surrounding structure.
     *
     * @param text the name text
     * @param def  the new definition
     * @return a matching attribute or null if nothing found
     */
    public static AttributeDef find(String text, AttributeDef def) {
        TypeSearch search = new TypeSearch(text);
        // The owner is cast to XMLElementDef, so an owner of any other type throws
        // ClassCastException. A null owner skips the upward search.
        XMLElementDef parent = (XMLElementDef) def.getOwner();
        return search.find(def, parent);
    }

    public TypeSearch(String searchText) {
        lowerTitle = searchText.toLowerCase();
    }

    public AttributeDef find(AttributeDef def, XMLElementDef parent) {
        // try to find a sub attribute/element
        AttributeDef node = findInChildren(def);
        if (node != null) {
            return node;
        }

        // try to find a matching sibling or a node further up the tree
        if (parent == null) {
            return null;
        }
        return findParent(def, parent);
    }

    private AttributeDef findParent(AttributeDef last, XMLElementDef parent) {
        // first look for attributes
        for (XMLAttributeDef attr: parent.getXMLAttributeDefs()) {
            // The starting node is skipped so the search never returns the definition it started
            // from.
            if (attr == last) {
                continue;
            }

            String name = attr.getSimpleName().toLowerCase();
            if (name.contains(lowerTitle)) {
                return attr;
            }
        }

        // then for sub elements
        List<BaseContentDef> siblings = parent.getChildDefs();
        Iterator<BaseContentDef> it = siblings.iterator();
        // When the start is an element, the iterator is advanced past it, so only siblings after
        // it are searched. When the start is an attribute, all child elements are searched.
        if (last instanceof XMLElementDef) {
            while (it.hasNext()) {
                BaseContentDef cd = it.next();
                if (cd == last) {
                    break;
                }
            }
        }
        while (it.hasNext()) {
            // Every child definition is assumed to be an XMLElementDef.
            XMLElementDef child = (XMLElementDef) it.next();
            String name = child.getSimpleName().toLowerCase();
            if (name.contains(lowerTitle)) {
                return child;
            }
            AttributeDef node = findInChildren(child);
            if (node != null) {
                return node;
            }
        }

        XMLElementDef grandp = parent.getParentElementDef();
        if (grandp != null) {
            // The parent is passed as the new starting node, so the grandparent search covers only
            // elements that follow it.
            return findParent(parent, grandp);
        }

        return null;
    }

    /**
     * This is a depth-first search that checks attributes before elements at each level, and the
     * first match wins.
     */
    private AttributeDef findInChildren(AttributeDef def) {
        if (def instanceof XMLElementDef) {
            XMLElementDef subTree = (XMLElementDef) def;

            // first look for matching attributes
            for (XMLAttributeDef attr: subTree.getXMLAttributeDefs()) {
                String name = attr.getSimpleName().toLowerCase();
                if (name.contains(lowerTitle)) {
                    return attr;
                }
            }

            // then for matching elements
            List<BaseContentDef> childNodes = subTree.getChildDefs();
            for (BaseContentDef childNode: childNodes) {
                XMLElementDef element = (XMLElementDef) childNode;
                String name = element.getSimpleName().toLowerCase();
                if (name.contains(lowerTitle)) {
                    return element;
                } else {
                    AttributeDef node = findInChildren(element);
                    if (node != null) {
                        return node;
                    }
                }
            }
        }
        return null;
    }
}
