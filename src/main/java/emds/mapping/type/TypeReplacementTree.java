/*
 * Matches an old root element structure against a new one and records which old defs are replaced,
 * deleted or newly added, as attribute nodes and TypeReplacementNode subtrees. The constructor
 * extends the shared usedAttributes set so that every element containing a used attribute counts
 * as used. build then sets the new root and calls rebuild, which creates NEW stubs for the whole
 * new structure and walks the old one to claim them. The top level repeats the two-pass matching
 * of TypeReplacementNode and hands deeper levels to it. A NodeTypeConflictException during
 * matching is stored instead of thrown, and the partly matched tree stays readable.
 */
package emds.mapping.type;

import emds.util.ReloadStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * A replacement tree that describes a manual type change modification
 */
public class TypeReplacementTree {

    /**
     * Old root whose children and attributes are matched; its isSource value sets the subtype
     * direction for top-level attributes.
     */
    private RootElementDef oldTreeType;
    /**
     * New root; null until build is called, and rebuild reads it.
     */
    private RootElementDef newTreeType;

    /**
     * Shared with the caller and extended by checkUsage with the elements that contain used
     * attributes; used defs must find a match.
     */
    private Set<AttributeDef> usedAttributes;
    /**
     * Conflict from the last rebuild, or null when matching finished.
     */
    private NodeTypeConflictException conflict;

    /**
     * Top-level attribute nodes: the NEW stubs come first, and DELETE nodes are appended during
     * matching.
     */
    private List<AttributeReplacementNode> attrs;
    /**
     * Top-level element nodes, ordered like attrs.
     */
    private List<TypeReplacementNode> replacements;
    /**
     * Passed to every node created here.
     */
    private boolean isSource;

    /**
     * create a new replacement tree for a change from or to old def
     * @param isSource        true if a source type is replaced
     * @param oldDef          the original definition
     * @param usedAttributes  the attributes used for lookup
     */
    public TypeReplacementTree(boolean isSource, RootElementDef oldDef, Set<AttributeDef> usedAttributes) {
        this.isSource = isSource;
        oldTreeType = oldDef;
        this.usedAttributes = usedAttributes;
        // checkUsage adds elements to the caller's set, so the change is visible outside this
        // tree.
        checkUsage(oldDef);

        replacements = new ArrayList<TypeReplacementNode>();
        attrs = new ArrayList<AttributeReplacementNode>();
    }

    /**
     * marks elements as used if they contain used elements or attributes
     */
    private boolean checkUsage(BaseContentDef contentDef) {

        // Non-element content defs are still walked for their children, but they are never added
        // to the set themselves.
        XMLElementDef elementDef = null;
        if (contentDef instanceof XMLElementDef) {
            elementDef = (XMLElementDef) contentDef;
        }

        boolean attrIsUsed = false;
        // Children are visited first, so marks propagate bottom-up. Example: root, a, b, with b
        // holding used attribute x: b is added first, then a because its child is used.
        for (BaseContentDef childDef : contentDef.getChildDefs()) {
            if (checkUsage(childDef)) {
                attrIsUsed = true;
            }
        }

        if (elementDef != null) {
            // An element already in the set reports used; its children were already walked above.
            if (usedAttributes.contains(elementDef)) {
                return true;
            }
            // Attributes are scanned only when no child was used.
            if (!attrIsUsed) {
                for (XMLAttributeDef attr : elementDef.getXMLAttributeDefs()) {
                    if (usedAttributes.contains(attr)) {
                        attrIsUsed = true;
                    }
                }
            }
            if (attrIsUsed) {
                usedAttributes.add(elementDef);
            }
        }
        return attrIsUsed;
    }

    /**
     * rebuild this replacement tree for a list of hints
     *
     * @param hints        hints mapping old definitions to preferred new ones
     */
    public void rebuild(List<ReplacementHint> hints) {
        // Everything from an earlier run is dropped and stubs are made fresh, so earlier claims
        // and the old conflict do not carry over.
        conflict = null;
        replacements.clear();
        attrs.clear();
        
        // Top-level stubs mirror TypeReplacementNode.build for the new root.
        for (XMLAttributeDef newAttr : newTreeType.getXMLAttributeDefs()) {
            AttributeReplacementNode replacement = new AttributeReplacementNode(isSource, ReloadStatus.NEW, null, newAttr);
            attrs.add(replacement);
        }
        List<BaseContentDef> newChildren = newTreeType.getChildDefs(); 
        for (BaseContentDef childDef : newChildren) {
            if (childDef instanceof XMLElementDef) {
                XMLElementDef newChildDef = (XMLElementDef) childDef;
                TypeReplacementNode replacement = new TypeReplacementNode(isSource, ReloadStatus.NEW, null, newChildDef);
                replacements.add(replacement);
                replacement.build();
            }
        }

        // The first conflict ends matching; nodes already claimed or deleted stay as they are.
        try {
            for (XMLAttributeDef attr : oldTreeType.getXMLAttributeDefs()) {
                check(attr, usedAttributes, hints);
            }
            List<XMLElementDef> rest = new ArrayList<XMLElementDef>();
            // Runs the same two passes as TypeReplacementNode.replaceChildren: exact QName matches
            // first and leftovers afterwards, so fuzzy matching cannot take a stub whose name fits
            // another old child. Each old child is cast to XMLElementDef.
            for (BaseContentDef oldDef : oldTreeType.getChildDefs()) {
                XMLElementDef oldElementDef = (XMLElementDef) oldDef;
                TypeReplacementNode replacement = findNamed(oldElementDef);
                if (replacement == null) {
                    rest.add(oldElementDef);
                } else {
                    replacement.setOldElementDef(oldElementDef, false);
                    replaceChildren(oldElementDef, replacement, hints);
                }
            }
            for (XMLElementDef oldElementDef : rest) {
                TypeReplacementNode replacement = null;
                // Used elements must match and pass the value type check; unused ones are claimed
                // without that check or recorded as DELETE.
                if (usedAttributes.contains(oldElementDef)) {
                    replacement = expect(oldElementDef, hints);
                } else {
                    replacement = find(oldElementDef, hints);
                    if (replacement != null) {
                        replacement.setOldElementDef(oldElementDef, false);
                    }
                }
                if (replacement != null) {
                    replaceChildren(oldElementDef, replacement, hints);
                } else {
                    replacement = new TypeReplacementNode(isSource, ReloadStatus.DELETE, oldElementDef, null);
                    replacements.add(replacement);
                }
            }
        } catch (NodeTypeConflictException ntce) {
            // The exception is kept for hasConflict and getConflict instead of reaching the
            // caller.
            conflict = ntce;
        }
    }

    /**
     * Matches the attributes and children of one old top-level element inside its replacement
     * node, using this tree's usedAttributes. Deeper levels continue in
     * TypeReplacementNode.replaceChildren.
     */
    private void replaceChildren(XMLElementDef oldElementDef, TypeReplacementNode replacement, List<ReplacementHint> hints) throws NodeTypeConflictException {

        for (XMLAttributeDef attr : oldElementDef.getXMLAttributeDefs()) {
            replacement.check(attr, usedAttributes, hints);
        }
        List<XMLElementDef> rest = new ArrayList<XMLElementDef>();
        for (BaseContentDef childDef : oldElementDef.getChildDefs()) {
            XMLElementDef childElementDef = (XMLElementDef) childDef;
            TypeReplacementNode childReplacement = replacement.findNamed(childElementDef);
            if (childReplacement == null) {
                rest.add(childElementDef);
            } else {
                childReplacement.setOldElementDef(childElementDef, false);
                replacement.replaceChildren(childElementDef, childReplacement, usedAttributes, hints);
            }
        }
        for (XMLElementDef childElementDef : rest) {
            replacement.check(childElementDef, usedAttributes, hints);
        }
    }

    /**
     * Top-level counterpart of TypeReplacementNode.check for attributes. DELETE nodes land in this
     * tree's attribute list, and the subtype direction comes from the old root's isSource.
     */
    private void check(XMLAttributeDef attr, Set<AttributeDef> usedAttributes, List<ReplacementHint> hints) throws NodeTypeConflictException {

        AttributeReplacementNode replacement = null;
        if (usedAttributes.contains(attr)) {
            replacement = expect(attr, hints);
        } else {
            replacement = find(attr, hints);
            if (replacement == null) {
                replacement = new AttributeReplacementNode(isSource, ReloadStatus.DELETE, attr, null);
                attrs.add(replacement);
            } else {
                replacement.setOldAttributeDef(attr, oldTreeType.isSource(), false);
            }
        }
    }

    /**
     * Uses the same priority as the node version: hinted new def, then equal QName, then the last
     * NEW stub with an equal local part.
     */
    private AttributeReplacementNode find(XMLAttributeDef oldAttributeDef, List<ReplacementHint> hints) {
        QName oldName = oldAttributeDef.getName();
        String oldLocalName = oldName.getLocalPart();
        XMLAttributeDef preferredDef = null;
        for (ReplacementHint hint : hints) {
            if (oldAttributeDef.equals(hint.oldDef)) {
                preferredDef = (XMLAttributeDef) hint.newDef;
                break;
            }
        }
        AttributeReplacementNode foundReplacement = null;
        AttributeReplacementNode foundCandidate = null;
        for (AttributeReplacementNode replacement : attrs) {
            if (replacement.hasStatus(ReloadStatus.NEW)) {
                XMLAttributeDef newAttrDef = replacement.getNewDef();
                if (newAttrDef == preferredDef) {
                    foundReplacement = replacement;
                    break;
                }
                QName name = newAttrDef.getName();
                String localName = name.getLocalPart();
                if (name.equals(oldName)) {
                    foundReplacement = replacement;
                    break;
                }
                if (localName.equals(oldLocalName)) {
                    foundCandidate = replacement;
                }
            }
        }
        if (foundReplacement == null) {
            foundReplacement = foundCandidate;
        }
        return foundReplacement;
    }

    /**
     * (re-)build an existing tree for a new def structure
     *
     * @param newDef    the new element structure to replace old element structure
     */
    public void build(RootElementDef newDef) {
        // Must run before rebuild, which reads the new root.
        newTreeType = newDef;
        // no hints are available yet, so replacements are matched by name and kind only
        List<ReplacementHint> hints = Collections.emptyList();
        rebuild(hints);
    }

    /**
     * Throws with the new root's display name when a used attribute has no stub; a hit is claimed
     * with isUsed true.
     */
    private AttributeReplacementNode expect(XMLAttributeDef oldAttributeDef, List<ReplacementHint> hints) throws NodeTypeConflictException {
        AttributeReplacementNode foundReplacement = find(oldAttributeDef, hints);
        if (foundReplacement == null) {
            QName oldName = oldAttributeDef.getName();
            String oldLocalName = oldName.getLocalPart();
            String message = newTreeType.getDisplayName() + " has no attribute " + oldLocalName;
            throw new NodeTypeConflictException(message, oldAttributeDef, replacements);
        }
        foundReplacement.setOldAttributeDef(oldAttributeDef, oldTreeType.isSource(), true);
        return foundReplacement;
    }

    /**
     * Throws when a used top-level element finds no stub. Otherwise setOldElementDef runs the
     * value type check, which can throw too.
     */
    private TypeReplacementNode expect(XMLElementDef oldElementDef, List<ReplacementHint> hints) throws NodeTypeConflictException {
        TypeReplacementNode replacement = find(oldElementDef, hints);
        if (replacement == null) {
            QName oldName = oldElementDef.getName();
            String oldLocalName = oldName.getLocalPart();
            String message = newTreeType.getDisplayName() + " has no element " + oldLocalName;
            throw new NodeTypeConflictException(message, oldElementDef, replacements);
        }
        replacement.setOldElementDef(oldElementDef, true);
        return replacement;
    }

    /**
     * Returns the first NEW top-level stub whose QName equals the old one; claimed and DELETE
     * nodes are skipped.
     */
    private TypeReplacementNode findNamed(XMLElementDef oldElementDef) {
        QName oldName = oldElementDef.getName();
        for (TypeReplacementNode replacement : replacements) {
            if (replacement.hasStatus(ReloadStatus.NEW)) {
                XMLElementDef newElementDef = replacement.getNewDef();
                QName name = newElementDef.getName();
                if (name.equals(oldName)) {
                    return replacement;
                }
            }
        }
        return null;
    }

    /**
     * Top-level copy of TypeReplacementNode.find, with the same priority: hinted def, then equal
     * QName, then equal local part, then the only stub of the same simple-or-complex kind.
     * Whichever of the first two tests hits first in list order ends the scan.
     */
    private TypeReplacementNode find(XMLElementDef oldElementDef, List<ReplacementHint> hints) {
        QName oldName = oldElementDef.getName();
        String oldLocalName = oldName.getLocalPart();
        boolean oldIsSimple = oldElementDef.isSimple();

        XMLElementDef preferredDef = null;
        for (ReplacementHint hint : hints) {
            if (oldElementDef.equals(hint.oldDef)) {
                preferredDef = (XMLElementDef) hint.newDef;
                break;
            }
        }
        TypeReplacementNode foundReplacement = null;
        TypeReplacementNode foundCandidate = null;
        TypeReplacementNode otherCandidate = null;
        int cntOtherCandidates = 0;
        for (TypeReplacementNode replacement : replacements) {
            if (replacement.hasStatus(ReloadStatus.NEW)) {
                XMLElementDef newElementDef = replacement.getNewDef();
                if (newElementDef == preferredDef) {
                    foundReplacement = replacement;
                    break;
                }
                QName name = newElementDef.getName();
                String localName = name.getLocalPart();
                if (name.equals(oldName)) {
                    foundReplacement = replacement;
                    break;
                }
                if (localName.equals(oldLocalName)) {
                    foundCandidate = replacement;
                    continue;
                }
                boolean newIsSimple = newElementDef.isSimple();
                if (oldIsSimple == newIsSimple) {
                    cntOtherCandidates++;
                    otherCandidate = replacement;
                }
            }
        }
        if (foundCandidate == null) {
            if (cntOtherCandidates == 1) {
                foundCandidate = otherCandidate;
            }
        }
        if (foundReplacement == null) {
            foundReplacement = foundCandidate;
        }
        return foundReplacement;
    }

    /**
     * check if this replacement failed with a conflict
     * @return true if there is a conflict
     */
    public boolean hasConflict() {
        return conflict != null;
    }

    /**
     * get the conflict if any
     * @return the conflict or null
     */
    public NodeTypeConflictException getConflict() {
        return conflict;
    }

    /**
     * get all replacements as a flat list
     * @return the list
     */
    public List<ReplacementNode> getAllReplacements() {
        // Builds a flat pre-order list: top-level attributes first, then each element node
        // followed by its attributes and subtrees.
        List<ReplacementNode> result = new ArrayList<ReplacementNode>(100);
        for (AttributeReplacementNode attr : attrs) {
            result.add(attr);
        }
        for (TypeReplacementNode node : replacements) {
            node.addAllReplacements(result);
        }
        return result;
    }

    /**
     * get a string representation for a list of replacements
     *
     * @return string replacement list
     */
    public List<String> getReplacementList() {
        // Top-level attributes and element nodes are written at depth 0, and
        // TypeReplacementNode.getAllReplacements indents nested nodes deeper.
        List<String> result = new ArrayList<String>(120);
        for (AttributeReplacementNode attr : attrs) {
            StringBuilder builder = new StringBuilder(100);
            attr.writeInfo(builder, 0);
            result.add(builder.toString());
        }
        for (TypeReplacementNode node : replacements) {
            node.getAllReplacements(result, 0);
        }
        return result;
    }

    /**
     * get the list of top level element replacements
     * @return the list of element replacements
     */
    public List<TypeReplacementNode> getReplacements() {
        // Live list, not a copy.
        return replacements;
    }

    /**
     * get the list of top level attribute replacements
     * @return the list of attribute replacements
     */
    public List<AttributeReplacementNode> getAttributeReplacements () {
        // Live list, not a copy.
        return attrs;
    }
}
