/*
 * Builds a tree of validators that mirrors an element definition and its child definitions, then
 * checks a stream of element, attribute and text events against it. createdElement counts a child
 * occurrence and returns the child's validator, which then receives that element's attributes and
 * text. closedElement checks what was collected and returns the enclosing validator. Occurrence
 * counts live in the child validators and are checked and reset when the parent closes. initialize
 * clears collected state across the whole tree.
 */
package emds.mapping;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.Cardinality;
import emds.mapping.type.SimpleTypeDefInterface;
import emds.mapping.type.XMLAttributeDef;
import emds.mapping.type.XMLElementDef;
import emds.util.LocalizedStringRepository;

import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

/**
 * information about a node type, used for the creation of types from
 * technical description.
 */
public class NodeTypeCreationInfo implements TypeValidator {
    /**
     * information about enclosing element definition.
     */
    private final TypeValidator parentInfo;
    /**
     * name of this node type.
     */
    private final QName nodeName;
    /**
     * node type for validation of text content.
     */
    private final SimpleTypeDefInterface nodeType;
    /**
     * minimum number of occurrences.
     */
    private final int minCount;
    /**
     * maximum number of occurrences.
     */
    private final int maxCount;
    /**
     * validation level.
     */
    private int validationLevel = 1;
    /**
     * validation info of child elements.
     */
    private Map<QName,NodeTypeCreationInfo> childInfos = new HashMap<>();
    /**
     * attribute info of this element.
     */
    private Map<QName,XMLAttributeDef> attrInfos = new HashMap<>();
    /**
     * values of set attributes.
     */
    private Map<QName,Object> attrValues = new HashMap<>();
    /**
     * container for text content.
     */
    private StringBuilder textContent = new StringBuilder();
    /**
     * current number of active child nodes.
     */
    private int childCount;
    /**
     * true if text content is allowed.
     */
    private final boolean allowText;

    /**
     * prepare creation information for given parent node.
     * @param parentInfo
     * @param nodeDef
     * @param validationLevel
     */
    public NodeTypeCreationInfo(TypeValidator parentInfo, XMLElementDef nodeDef, int validationLevel) {
        this.parentInfo = parentInfo;
        this.nodeType = nodeDef.getContentType();
        this.validationLevel = validationLevel;

        nodeName = nodeDef.getName();
        for (XMLAttributeDef attrDef : nodeDef.getXMLAttributeDefs()) {
            QName attrName = attrDef.getName();
            attrInfos.put(attrName, attrDef);
        }
        Cardinality card = nodeDef.getCardinality();
        // Only the optional and multiple flags matter: an optional element gets minimum 0 and a
        // multiple one gets an unbounded maximum, so a required single element is 1..1.
        minCount = card.isOptional() ? 0 : 1;
        maxCount = card.isMultiple() ? Integer.MAX_VALUE : 1;

        // The whole subtree is built recursively here. Each child definition is cast to
        // XMLElementDef, and a later child with the same name replaces an earlier one in the map.
        for (BaseContentDef child : nodeDef.getChildDefs()) {
            XMLElementDef childDef = (XMLElementDef) child;
            NodeTypeCreationInfo childValidator = new NodeTypeCreationInfo(this,
                    childDef, validationLevel);
            childInfos.put(childDef.getName(), childValidator);
        }
        this.allowText = nodeDef.allowesTextContent();
    }

    @Override
    public void initialize() {
        childCount = 0;
        attrValues.clear();
        textContent.setLength(0);
        for (NodeTypeCreationInfo node : childInfos.values()) {
            node.initialize();
        }
    }

    @Override
    public void setValidationLevel(int validationLevel) {
        this.validationLevel = validationLevel;
    }

    /**
     * perform validation of occurrence(s) of child nodes.
     * @throws EpiBaseException
     */
    private void validate() throws EpiBaseException {
        String errorMsg = null;
        // Called from the parent's closedElement, where childCount is how often this element
        // appeared in the current parent instance. For a 1..1 element, a second occurrence gives
        // count 2 and the "more than once" message.
        if (childCount < minCount) {
            if (minCount == 1) {
                errorMsg = "Required element " + nodeName + " is missing";
            } else {
                errorMsg = "Required element " + nodeName + " occured only " + childCount + " times";
            }
        }
        if (childCount > maxCount) {
            if (maxCount == 1) {
                errorMsg = "Element " + nodeName + " must not occur more than once";
            } else {
                errorMsg = "Element " + nodeName + " occured more than " + maxCount + " times";
            }
        }
        if (errorMsg != null) {
            throw new TechnicalException(errorMsg, false);
        }
    }

    @Override
    public TypeValidator createdElement(QName newElementName) throws EpiBaseException {
        NodeTypeCreationInfo childInfo = childInfos.get(newElementName);
        if (childInfo == null) {
            throw new ConfigurationException(LocalizedStringRepository.get(
                    "exception.element_{0}_is_not_a_child_of_{1}", new Object[] {newElementName, nodeName}));
        }
        // The count is raised on the child, and the child becomes the validator for the following
        // events.
        childInfo.childCount++;
        return childInfo;
    }

    @Override
    public void setAttribute(QName attrName, Object attrValue) throws EpiBaseException {
        String attrNs = attrName.getNamespaceURI();
        // Namespace declarations are skipped before the lookup, so they never count as unknown
        // attributes.
        if (attrNs != null && attrNs.equals(XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) {
            // namespace declarations are not checked
            return;
        }
        XMLAttributeDef attrDef = attrInfos.get(attrName);

        if (attrDef == null) {
            String message = LocalizedStringRepository.get(
                    "exception.{0}_has_no_attribute_{1}",
                    new Object[] {nodeName, attrName});
            throw new ConfigurationException(message);
        }
        SimpleTypeDefInterface type = attrDef.getContentType();
        // Restrictions are checked before storing, so a rejected value is not recorded as present.
        type.checkRestrictions(attrName, attrValue);
        attrValues.put(attrName, attrValue);
    }

    @Override
    public void setAttribute(String simpleName, Object attrValue) throws EpiBaseException {
        // The plain name becomes a QName without a namespace. Unlike the QName variant, namespace
        // declarations are not skipped here.
        QName attrName = new QName(simpleName);
        XMLAttributeDef attrDef = attrInfos.get(attrName);

        if (attrDef == null) {
            String message = LocalizedStringRepository.get(
                    "exception.{0}_has_no_attribute_{1}",
                    new Object[] {nodeName, simpleName});
            throw new ConfigurationException(message);
        }
        SimpleTypeDefInterface type = attrDef.getContentType();
        type.checkRestrictions(attrName, attrValue);
        attrValues.put(attrName, attrValue);
    }

    @Override
    public void addedContent(Object value) {
        // A null value is dropped; any other value is appended in its string form.
        if (value == null) {
            return;
        }
        textContent.append(value);
    }

    @Override
    public void addedCharacters(char[] ch, int start, int length) {
        textContent.append(ch, start, length);
    }

    @Override
    public String toString() {
        return "Info for " + nodeName;
    }

    @Override
    public TypeValidator closedElement() throws EpiBaseException {
        // Each child count is checked and reset, so the next instance of this element counts its
        // children from zero. Count errors are reported before missing attributes.
        for (NodeTypeCreationInfo childInfo : childInfos.values()) {
            childInfo.validate();
            childInfo.childCount = 0;
        }
        for (XMLAttributeDef attrDef : attrInfos.values()) {
            if (attrDef.isOptional()) {
                continue;
            }
            QName attrName = attrDef.getName();
            if (!attrValues.containsKey(attrName)) {
                String message = LocalizedStringRepository.get(
                        "exception.{0}:_missing_required_attribute_{1}",
                        new Object[] {nodeName, attrName});
                throw new ConfigurationException(message);
            }
        }
        attrValues.clear();
        if (allowText) {
            // Text is checked against the content type only above level 1. Where text is not
            // allowed, whitespace-only content is still accepted.
            if (this.validationLevel > 1) {
                nodeType.checkRestrictions(nodeName, textContent.toString());
            }
        } else if (!textContent.toString().trim().isEmpty()) {
            throw new ConfigurationException("invalid text content in " + nodeName);
        }
        textContent.setLength(0);

        return parentInfo;
    }

}
