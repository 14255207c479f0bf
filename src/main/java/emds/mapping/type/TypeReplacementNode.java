/*
 * Pairs one element def of a new structure with the old element def it replaces, and holds nested
 * nodes for its attributes and child elements. build first creates a NEW stub for every attribute
 * and element child of the new def, recursively. check and replaceChildren then walk the old def
 * and claim those stubs: setOldElementDef turns a stub to REPLACE, and old parts with no match
 * become DELETE nodes. Only stubs still marked NEW can be claimed, so each new def is paired with
 * at most one old def, and a used old def without a fitting match raises
 * NodeTypeConflictException.
 */
package emds.mapping.type;

import emds.util.ReloadStatus;
import emds.util.type.SimpleType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * A node of a type replacement tree that describes how an element def is replaced, together with the
 * replacements of its attributes and child elements
 */
public class TypeReplacementNode extends ReplacementNode {
    /**
     * Old element def this node replaces; null while the node is a NEW stub, and its isSource
     * value sets the subtype direction for this node's attribute checks.
     */
    private XMLElementDef oldDef;
    /**
     * New element def; null for the DELETE nodes that check creates.
     */
    private XMLElementDef newDef;
    /**
     * Attribute nodes of this element: the NEW stubs from build come first, and any DELETE nodes
     * added by check follow them.
     */
    private List<AttributeReplacementNode> attrs;
    /**
     * Child element nodes, in the same order as attrs: stubs from build first, DELETE nodes
     * appended later.
     */
    private List<TypeReplacementNode> replacements;

    public TypeReplacementNode(boolean isSource, ReloadStatus status, XMLElementDef oldElementDef, XMLElementDef newElementDef) {
        super(isSource, status);
        oldDef = oldElementDef;
        newDef = newElementDef;
        replacements = new ArrayList<TypeReplacementNode>();
        attrs = new ArrayList<AttributeReplacementNode>();
    }

    /**
     * clear the id fields of all the taken over types
     */
    public void clearIds() {
        // Walks the whole subtree depth first and needs a non-null new def on this node and on
        // every attribute and child node it reaches.
        XMLElementDef newElement = getNewDef();
        newElement.setId(null);
        for (AttributeReplacementNode attrReplacement : attrs) {
            XMLAttributeDef attrDef = attrReplacement.getNewDef();
            attrDef.setId(null);
        }
        for (TypeReplacementNode replacement : replacements) {
            replacement.clearIds();
        }
    }

    /**
     * get the child type replacements
     * @return  the list of child replacements
     */
    public List<TypeReplacementNode> getChildReplacements() {
        // Returns the live list, so callers see later additions and can change the tree through
        // it.
        return replacements;
    }

    /**
     * get the attribute replacements for this element
     * @return the list of attribute replacements
     */
    public List<AttributeReplacementNode> getAttributeReplacements () {
        // Live list, not a copy.
        return attrs;
    }

    /**
     * recursively generate all replacements stubs from the tree model
     */
    public void build() {
        // Each attribute of the new def gets a stub with no old def, which check may later claim
        // by turning it to REPLACE.
        for (XMLAttributeDef newAttr : newDef.getXMLAttributeDefs()) {
            AttributeReplacementNode replacement = new AttributeReplacementNode(isSource, ReloadStatus.NEW, null, newAttr);
            attrs.add(replacement);
        }
        // Child defs that are not XMLElementDef get no node. Each element child is built
        // recursively, so the whole new structure exists as stubs before any old def is matched.
        for (BaseContentDef childDef : newDef.getChildDefs()) {
            if (childDef instanceof XMLElementDef) {
                XMLElementDef newChildElement = (XMLElementDef) childDef;
                TypeReplacementNode replacement = new TypeReplacementNode(isSource, ReloadStatus.NEW, null, newChildElement);
                replacements.add(replacement);
                replacement.build();
            }
        }
    }

    /**
     * check how to replace an old element def and its children
     *
     * @param oldElementDef    the old element def to check
     * @param usedAttributes    the pre-evaluated attributes that are used for lookup
     * @param hints             ordered hints
     *
     * @throws NodeTypeConflictException     can't find a matching replacement
     */
    public void check(XMLElementDef oldElementDef, Set<AttributeDef> usedAttributes, List<ReplacementHint> hints) throws NodeTypeConflictException {

        TypeReplacementNode replacement = null;
        // The set holds used attributes and, after TypeReplacementTree.checkUsage, every element
        // that contains one. Such elements must find a match, so expect throws instead of letting
        // the element be deleted.
        if (usedAttributes.contains(oldElementDef)) {
            replacement = expect(oldElementDef, hints);
        } else {
            replacement = find(oldElementDef, hints);
            // Unused elements are claimed without the value type check.
            if (replacement != null) {
                replacement.setOldElementDef(oldElementDef, false);
            }
        }
        // setOldElementDef has already run on any match here, so the replacement's old def is set
        // before its attributes are checked against oldDef.isSource().
        if (replacement != null) {
            replaceChildren(oldElementDef, replacement, usedAttributes, hints);
        } else {
            // No stub matched, so the old element is recorded as a DELETE node among this node's
            // children, and its own children are not visited.
            replacement = new TypeReplacementNode(isSource, ReloadStatus.DELETE, oldElementDef, null);
            replacements.add(replacement);
        }
    }

    /**
     * recursively replace child nodes from current level
     *
     * @param oldElementDef        old element to replace children for
     * @param replacement          new replacement that the children define additional children for
     * @param usedAttributes       pre-evaluated attributes that are used for lookup
     * @param hints                list of ordered replacements hints
     *
     * @throws NodeTypeConflictException     can't find a matching replacement
     */
    public void replaceChildren(XMLElementDef oldElementDef, TypeReplacementNode replacement, Set<AttributeDef> usedAttributes, List<ReplacementHint> hints) throws NodeTypeConflictException {

        // Old attributes are matched against the replacement's attribute stubs, not this node's.
        for (XMLAttributeDef attr : oldElementDef.getXMLAttributeDefs()) {
            replacement.check(attr, usedAttributes, hints);
        }
        List<XMLElementDef> rest = new ArrayList<XMLElementDef>();
        // Every old child def is cast to XMLElementDef, so old elements are expected to hold only
        // element children.
        for (BaseContentDef childDef : oldElementDef.getChildDefs()) {
            XMLElementDef childElementDef = (XMLElementDef) childDef;
            // The first pass claims exact QName matches before any fuzzy matching. Example: old
            // children b then a, new stubs a and c, all simple. Here a is claimed by name first,
            // then find for b sees c as the only simple NEW stub and picks it. Checking b first
            // would count both a and c and match nothing.
            TypeReplacementNode childReplacement = replacement.findNamed(childElementDef);
            if (childReplacement == null) {
                rest.add(childElementDef);
            } else {
                // Name matches are claimed with isUsed false, so the value type check in
                // setOldElementDef does not run for them.
                childReplacement.setOldElementDef(childElementDef, false);
                replacement.replaceChildren(childElementDef, childReplacement, usedAttributes, hints);
            }
        }
        // Leftovers go through check, which may match them by local name or by a unique kind, or
        // else record a DELETE node.
        for (XMLElementDef childElementDef : rest) {
            replacement.check(childElementDef, usedAttributes, hints);
        }
    }

    /**
     * check how to replace a given old attribute definition
     *
     * @param attr                  old attribute def
     * @param usedAttributes        pre-evaluated attributes that are used for lookup
     * @param hints                 list of ordered hints
     *
     * @throws NodeTypeConflictException     can't find a matching replacement
     */
    public void check(XMLAttributeDef attr, Set<AttributeDef> usedAttributes, List<ReplacementHint> hints) throws NodeTypeConflictException {

        AttributeReplacementNode replacement = null;

        // A used attribute must match; expect throws NodeTypeConflictException when no stub fits.
        if (usedAttributes.contains(attr)) {
            replacement = expect(attr, hints);
        } else {
            replacement = find(attr, hints);
            if (replacement == null) {
                // When no stub fits an unused attribute, it is kept as a DELETE node in this
                // element's attribute list.
                replacement = new AttributeReplacementNode(isSource, ReloadStatus.DELETE, attr, null);
                attrs.add(replacement);
            } else {
                // oldDef is this node's old element def, which callers set before checking
                // attributes, so it is non-null on these paths.
                replacement.setOldAttributeDef(attr, oldDef.isSource(), false);
            }
        }
    }

    /**
     * Uses the same lookup as find. A miss throws with the new def's display name and the old
     * local name and passes the current child nodes to the exception. A hit is claimed with isUsed
     * true, so the value type check runs and may also throw.
     */
    private TypeReplacementNode expect(XMLElementDef oldElementDef, List<ReplacementHint> hints) throws NodeTypeConflictException {
        TypeReplacementNode foundReplacement = find(oldElementDef, hints);
        if (foundReplacement == null) {
            QName oldName = oldElementDef.getName();
            String oldLocalName = oldName.getLocalPart();
            String message = newDef.getDisplayName() + " has no element " + oldLocalName;
            throw new NodeTypeConflictException(message, oldElementDef, replacements);
        }
        foundReplacement.setOldElementDef(oldElementDef, true);
        return foundReplacement;
    }

    /**
     * find a named replacement from child replacements
     *
     * @param oldElementDef    old definition to look for
     * @return the new child replacement with the same name, or null
     */
    public TypeReplacementNode findNamed(XMLElementDef oldElementDef) {
        // Only NEW stubs are compared, so a claimed stub or a DELETE node is never returned; the
        // first equal QName wins.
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
     * Chooses among NEW child stubs in this priority: the hinted new def, then an equal QName,
     * then an equal local part, then the single stub of the same simple-or-complex kind.
     */
    private TypeReplacementNode find(XMLElementDef oldElementDef, List<ReplacementHint> hints) {
        QName oldName = oldElementDef.getName();
        String oldLocalName = oldName.getLocalPart();
        boolean oldIsSimple = oldElementDef.isSimple();

        XMLElementDef preferredDef = null;
        // Only the first hint whose old def equals the old element counts. With no hint,
        // preferredDef stays null, and no stub's non-null new def equals it.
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
                // The hint test and the exact-name test both end the scan, so whichever stub comes
                // first in list order wins between them.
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
                // With several local-part matches, the last one seen is kept.
                if (localName.equals(oldLocalName)) {
                    foundCandidate = replacement;
                    continue;
                }
                boolean newIsSimple = newElementDef.isSimple();
                // Stubs with a different local part count as fallbacks only when both sides are
                // simple or both are not.
                if (oldIsSimple == newIsSimple) {
                    cntOtherCandidates++;
                    otherCandidate = replacement;
                }
            }
        }
        // Example: old simple element price; NEW stubs cost and amount, both simple, and neither
        // name matches. The count is 2, so nothing is chosen and the caller deletes or throws.
        // With cost as the only stub, cost would be picked.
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
     * Works like the element expect, but the message says attribute; the exception still receives
     * the element child list.
     */
    private AttributeReplacementNode expect(XMLAttributeDef oldAttributeDef, List<ReplacementHint> hints) throws NodeTypeConflictException {
        AttributeReplacementNode foundReplacement = find(oldAttributeDef, hints);
        if (foundReplacement == null) {
            QName oldName = oldAttributeDef.getName();
            String oldLocalName = oldName.getLocalPart();
            String message = newDef.getDisplayName() + " has no attribute " + oldLocalName;
            throw new NodeTypeConflictException(message, oldAttributeDef, replacements);
        }
        // Claims the stub with isUsed true and hands setOldAttributeDef the isSource value of this
        // node's old def.
        foundReplacement.setOldAttributeDef(oldAttributeDef, oldDef.isSource(), true);
        return foundReplacement;
    }

    /**
     * Uses the same priority as the element find, without the kind fallback: hinted def, then
     * equal QName, then the last stub with an equal local part.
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
     * Pairs this node with an old def and sets its status: REPLACE for a non-null def, or NEW for
     * null, which makes the stub claimable again. Passing the current old def changes nothing.
     */
    public void setOldElementDef(XMLElementDef oldDef, boolean isUsed) throws NodeTypeConflictException {
        assert newDef != null;
        if (this.oldDef != oldDef) {
            if (oldDef != null) {
                // With isUsed, the value types must fit: for a source the new type must be a
                // subtype of the old, otherwise the old must be a subtype of the new. An old def
                // without a value type passes; a new def without one fails when the old def has
                // one.
                if (isUsed) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(newDef.getSimpleName());
                    SimpleType newType = newDef.getValueType();
                    SimpleType oldType = oldDef.getValueType();
                    boolean isSource = oldDef.isSource();
                    if (newType == null) {
                        if (oldType != null) {
                            builder.append(" has no content");
                            builder.append(".\nExpected ");
                            builder.append(oldType);
                            builder.append(" or a ");
                            builder.append(isSource ? "subtype" : "supertype");
                            builder.append(" of it.");
                            // Throwing here leaves status and old def unchanged, so the stub stays
                            // NEW.
                            throw new NodeTypeConflictException(builder.toString(), oldDef);
                        }
                    } else {
                        if (oldType != null) {
                            // Example: for a source old def of type T, a new def of a subtype of T
                            // matches, while a new def of a supertype of T throws with the
                            // expected type T in the message.
                            boolean matched = isSource ? newType.isSubtype(oldType) : oldType.isSubtype(newType);
                            if (!matched) {
                                builder.append(" has type ");
                                builder.append(newType);
                                builder.append(".\nExpected ");
                                builder.append(oldType);
                                builder.append(" or ");
                                builder.append(isSource ? "subtype" : "supertype");
                                builder.append(" of it.");
                                throw new NodeTypeConflictException(builder.toString(), oldDef);
                            }
                        }
                    }
                }
                status = ReloadStatus.REPLACE;
            } else {
                status = ReloadStatus.NEW;
            }
            this.oldDef = oldDef;
        }
    }

    @Override
    public XMLElementDef getOldDef() {
        return oldDef;
    }

    @Override
    public XMLElementDef getNewDef() {
        return newDef;
    }

     /**
     * all replacements as a flat list
     */
    public void addAllReplacements(List<ReplacementNode> list) {
        // Pre-order: this node, then its attribute nodes, then each child subtree in list order.
        list.add(this);
        for (AttributeReplacementNode attr : attrs) {
            list.add(attr);
        }
        for (TypeReplacementNode node : replacements) {
            node.addAllReplacements(list);
        }
    }

    /**
     * get all replacements
     *
     * @param result            result list to fill
     * @param depth             current hierarchy depth
     */
    public void getAllReplacements(List<String> result, int depth) {
        // Writes one line per node: this node at depth, its attributes at depth + 1, and children
        // recursing one level deeper. The builder is reset and reused for each attribute line.
        StringBuilder builder = new StringBuilder(200);
        writeInfo(builder, depth);
        result.add(builder.toString());
        for (AttributeReplacementNode attr : attrs) {
            builder.setLength(0);
            attr.writeInfo(builder, depth + 1);
            result.add(builder.toString());
        }
        for (TypeReplacementNode node : replacements) {
            node.getAllReplacements(result, depth + 1);
        }
    }

}
