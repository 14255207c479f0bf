package emds.mapping.type;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.mapping.IdGenerator;
import emds.mapping.expr.AbstractNodeExpression;
import emds.mapping.expr.ChildNodeExpression;
import emds.mapping.expr.InternalParserFactory;
import emds.mapping.expr.ParentNodeExpression;
import emds.mapping.expr.PathExpression;
import emds.mapping.expr.SelfNodeExpression;
import emds.mapping.expr.SelfPathExpression;
import emds.mapping.expr.SimpleNodePathExpression;
import emds.ngraph.ChangeState;
import emds.ngraph.model.decl.NodeInterface;
import emds.ngraph.tree.model.TreeNodeRelationshipInterface;
import emds.util.LogHelper;
import emds.util.ReloadStatus;
import emds.util.SourcePos;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

/**
 * The structural definition of a source or target XML element.
 */
public class XMLElementDef extends BaseContentDef implements AttributeDef,
        TreeNodeRelationshipInterface {
    /**
     * Cardinality of the element
     */
    private Cardinality cardinality;
    BaseContentDef parent;
    private String localName;

    /**
     * The value of a default.
     */
    private Object defaultValue;
    private boolean fixed;
    private javax.xml.namespace.QName schemaTypeName;
    /**
     * Keys defined with the key (XML Schema 'xs:key') and keyref ('xs:keyref') tags
     * belonging to this element.
     */
    private List<ElementKey> keyDefs;
    /**
     * Keys (not key references) whose selector selects this element.
     */
    private List<ElementKey> keys;
    /**
     * Key references whose selector selects this element.
     */
    private List<ElementKey> keyRefs;
    /**
     * A specific namespace or null if namespace is inherited or empty
     */
    protected String targetNamespace;
    /**
     * Documentation belonging to this element
     */
    private XMLSchemaAnnotation annotation;


    /**
     * Create a source/target element descriptor with undefined content.
     */
    public XMLElementDef(final String targetNamespace, final boolean isSource) {
        super(isSource);
        this.targetNamespace = targetNamespace;
    }

    /**
     * Create a new element definition and add it to the parent element
     * at a given position.
     *
     * @param parent The parent element or null.
     * @param pos    The position of the new child within the parents children.
     */
    public XMLElementDef(final BaseContentDef parent, final int pos,
            final boolean isSource) {
        super(isSource);
        // The child is added before init runs, so it has no id, name or key lists when the parent
        // receives it. This constructor leaves the local namespace null, so it is inherited.
        if (parent != null)
            parent.addChild(this, pos);
    }

    /**
     * The first non-null value wins; later calls are ignored while a value is set. Passing null
     * changes nothing.
     */
    public void setSchemaTypeName(final javax.xml.namespace.QName typeName) {
        // If it has already been set, honor that value
        if (schemaTypeName == null)
            schemaTypeName = typeName;
    }

    public javax.xml.namespace.QName getSchemaTypeName() {
        return schemaTypeName;
    }

    /**
     * Complete a new XML element definition with its name, id and cardinality.
     */
    public void init(final String localName, final String id,
            final int minOccurs, final String maxOccurs) {
        // The key lists exist only after init or the copy constructor. resetIds, addKeyDef and the
        // key lookups fail with a NullPointerException on an element that skipped both.
        super.setId(id);
        cardinality = Cardinality.build(minOccurs, maxOccurs);
        this.localName = localName;
        setValueType(SimpleTypes.STRING);
        this.keyDefs = new ArrayList<ElementKey>(4);
        this.keys = new ArrayList<ElementKey>(4);
        this.keyRefs = new ArrayList<ElementKey>(4);
    }

    /**
     * Create a copy of another element definition without its keys.
     *
     * @param other The element to copy.
     */
    private XMLElementDef(final XMLElementDef other) {
        // The copy starts with empty key lists, so it shares no ElementKey with the original. Keys
        // of the original point into the original tree.
        super(other.isSource());
        copyDeepFrom(other);
        copyFrom(other);
        this.keyDefs = new ArrayList<ElementKey>(4);
        this.keys = new ArrayList<ElementKey>(4);
        this.keyRefs = new ArrayList<ElementKey>(4);
    }

    @Override
    public XMLElementDef makeClone() {
        return new XMLElementDef(this);
    }

    @Override
    public XMLElementDef lookupElementById(final String id) {
        // id must be non-null.
        if (id.equals(getId()))
            return this;
        return super.lookupElementById(id);
    }

    public XMLSchemaAnnotation getAnnotation() {
        return annotation;
    }

    public void setAnnotation(final XMLSchemaAnnotation annotation) {
        this.annotation = annotation;
    }

    /**
     * Set an incremental mapping Orchestra Extension Infos text for the given
     * key.
     *
     * @param key The information key where the new info is being set.
     */
    public AppInfo setOrchestraAppInfo(final String key, final String value)
            throws ConfigurationException {
        if (annotation == null)
            annotation = new XMLSchemaAnnotation(null);
        return annotation.setOrchestraInfo(key, value);
    }

    /**
     * Set an incremental mapping Orchestra Extension Info text for the given
     * key.
     *
     * @param key   The information key where the new info is being set.
     * @param value content stored in orchestra info.
     * @param attrs attributes to store with orchestra info.
     */
    public void setOrchestraAppInfo(final String key, final String value,
            final Map<String, String> attrs)
            throws ConfigurationException {
        if (annotation == null)
            annotation = new XMLSchemaAnnotation(null);
        annotation.setOrchestraInfo(key, value, attrs);
    }

    public void removeOrchestraAppInfo(final String key)
            throws ConfigurationException {
        if (annotation != null)
            annotation.removeOrchestraInfo(key);
    }

    /**
     * Get the value of specific Orchestra Extension info
     *
     * @param key The information key to look for
     * @return Return the info value or null if it is not set.
     */
    public AppInfo getOrchestraAppInfo(final String key) {
        if (annotation != null)
            return annotation.lookupOrchestraInfo(key);
        return null;
    }

    /**
     * Get the value of a specific Orchestra Extension info
     *
     * @param key The information key to look for
     * @return Return the info value or null if it is not set.
     */
    public String lookupOrchestraAppInfo(final String key) {
        AppInfo info = getOrchestraAppInfo(key);
        return info == null ? null : info.getContent();
    }

    /**
     * Return if node has a specific Orchestra Extension info
     *
     * @param key The information key to look for
     * @return true if it is set, false otherwise
     */
    public boolean hasOrchestraAnnotation(final String key) {
        return getOrchestraAppInfo(key) != null;
    }

    /**
     * Return if node has specific Orchestra Extension info
     *
     * @param key   The information key to look for
     * @param value The expected content
     * @return true if it is set and has the provided value, false otherwise.
     */
    public boolean hasOrchestraAnnotation(final String key, final String value) {
        AppInfo info = getOrchestraAppInfo(key);
        return info != null && value.equals(info.getContent());
    }

    public String getDocumentation() {
        if (annotation == null)
            return "";
        // Returns an empty string, not null, when there is no annotation; documentation text is
        // trimmed.
        return annotation.getDocumentation().trim();
    }

    public void setDocumentation(final String doc) {
        if (annotation == null)
            annotation = new XMLSchemaAnnotation(doc);
        else
            annotation.setDocumentation(doc);
    }

    void changeId(final IdGenerator idGenerator, final String prefix) {
        StringBuilder idBuilder = new StringBuilder(10);
        idBuilder.append(prefix);
        idBuilder.append(idGenerator.nextId());
        super.setId(idBuilder.toString());
    }

    /**
     * Initialize all ids in the tree below the current element and the id of the
     * current element itself. Replace them by artificially generated/incremented
     * ids. This method should be called when
     * elements of an external document will be added to the current document
     * in order to avoid id duplicates.
     */
    @Override
    public void resetIds(final IdGenerator gen, final String prefix) {
        // Elements, keys and key references draw from one generator but get distinct prefix
        // letters. Example: prefix "p" and generator values 7, 8, 9 give "pe7" for the element,
        // then ids for its subtree, then "pk…" and "pr…" ids for keys. Only keys and references
        // selecting this element are renumbered here, so a key is renumbered where it is selected,
        // not where it is defined.
        changeId(gen, prefix + 'e');
        super.resetIds(gen, prefix);
        for (ElementKey key : keys)
            key.changeId(gen, prefix + 'k');
        for (ElementKey ref : keyRefs)
            ref.changeId(gen, prefix + 'r');
    }

    /**
     * Get if the object is the child of specified parent XMLElementDef
     *
     * @param parent The parent to check.
     * @return True if this instance is child of <code>parent</code>, false otherwise.
     */
    @Override
    public boolean isChildOf(final ContentDef parent) {
        return this.parent == parent;
    }

    /**
     * Check if a possible ancestor is in direct or indirect ancestor list of the element.
     */
    @Override
    public boolean isDescendantOf(final ContentDef def) {
        return (this.parent == def)
                || (this.parent != null && this.parent.isDescendantOf(def));
    }

    /**
     * Return the depth of this node in the tree; 0 for the root, parent is equal to depth-1.
     */
    @Override
    public int getDepth() {
        if (this.parent == null)
            return 0;
        return this.parent.getDepth() + 1;
    }

    /**
     * Get the owner of that element as element or an XML schema definition.
     * If the parent is null, null is returned.
     */
    @Override
    public BaseContentDef getOwner() {
        return this.parent;
    }

    /**
     * Get the parent element which is a direct ancestor of this element in a schema element tree.
     * If the parent is not an XML element or the element owner, null is returned.
     *
     * @return The parent element of this element; null if the parent is not an element definition.
     */
    public XMLElementDef getParentElementDef() {
        if (this.parent instanceof XMLElementDef)
            return (XMLElementDef) this.parent;
        return null;
    }

    @Override
    public boolean hasChildOrder() {
        return true;
    }

    /**
     * @return The position of the element within its parent; 0 for the root element.
     */
    public int getPosition() {
        if (this.parent == null)
            return 0;
        return this.parent.getPositionOf(this);
    }

    /**
     * Check if this element stands behind otherDef in the elements list in order of definitions.
     * This method expects that both nodes come from the same tree and does not drill over root elements.
     *
     * @param otherDef The element to compare this element to for relative position
     * @return true if this element stands behind otherDef.
     */
    public boolean isAfter(XMLElementDef otherDef) {
        if (this == otherDef)
            return false;
        // Ascend the tree of the deeper node until both nodes have the same depth.
        int localDepth = getDepth();
        int otherDepth = otherDef.getDepth();
        int ddiff = localDepth - otherDepth;
        XMLElementDef localDef = this;
        while (localDepth > otherDepth) {
            localDef = localDef.getParentElementDef();
            --localDepth;
        }
        while (otherDepth > localDepth) {
            otherDef = otherDef.getParentElementDef();
            --otherDepth;
        }
        // If both nodes have the same ancestor at the same depth, return immediately.
        if (localDef == otherDef)
            return ddiff > 0;
        // Both nodes have still same depth in the tree (that is they can come from a different root)
        XMLElementDef localParent = localDef.getParentElementDef();
        XMLElementDef otherParent = otherDef.getParentElementDef();
        // Ascend the tree of both nodes until they have the same ancestor or
        // no more ancestors
        while (localParent != otherParent) {
            localDef = localParent;
            otherDef = otherParent;
            localParent = localDef.getParentElementDef();
            otherParent = otherDef.getParentElementDef();
        }
        return localDef.getPosition() > otherDef.getPosition();
    }


    @Override
    public boolean isOptional() {
        return cardinality.isOptional();
    }

    /**
     * Forces the 'optional' status of this element.
     */
    public void setOptional(final boolean isOptional) {
        // Rebuilds only when the flag actually changes, so an unchanged call keeps the existing
        // cardinality object. A rebuilt cardinality carries only the optional and multiple flags.
        final boolean opt = cardinality.isOptional();
        if (opt == isOptional)
            return;
        final boolean multiple = cardinality.isMultiple();
        cardinality = Cardinality.build(isOptional, multiple);
    }

    public boolean isMultiple() {
        return cardinality.isMultiple();
    }

    /**
     * Return the default value or null.
     */
    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultRepr(final String stringRepr) {
        Object value = null;
        if (stringRepr != null) {
            // The string is converted with the current value type, so the type must be set before
            // the default. Null clears the default.
            value = getValueType().cast(stringRepr);
        }
        defaultValue = value;
    }

    /**
     * Indicate if this element has the 'fixed' flag in the schema definition.
     */
    @Override
    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(final boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    public final QName getName() {
        return new QName(getTargetNamespace(), localName);
    }

    public final boolean isNamed(final String namespace, final String localName) {
        if (!localName.equals(this.localName))
            return false;
        String tns = getTargetNamespace();
        // A null and an empty namespace count as the same. Example: namespace "" matches an
        // element whose effective namespace is null. localName must be non-null.
        if (namespace == null)
            return tns == null || tns.length() == 0;
        if (tns == null)
            return namespace.length() == 0;
        return tns.equals(namespace);
    }

    @Override
    public String getSimpleName() {
        return localName;
    }

    @Override
    public String getDisplayName() {
        return getSimpleName();
    }

    public String getTextContent() {
        return getSimpleName();
    }

    @Override
    public void setDisplayName(final String simpleName) {
        localName = simpleName;
    }

    /**
     * Returns true, if this element has it reference to another element definition (instead of an inline type).
     *
     * @return True, if this element definition has a direct (non-type) reference
     */
    public boolean referencesElement() {
        return targetNamespace != null && targetNamespace.length() > 0;
    }

    /**
     * Returns true, if this element or its parent refers to a global element/type definition.
     *
     * @return true or false
     */
    public boolean isElementImported() {
        // The parent is dereferenced unless this element references another, so an element without
        // a parent must have a non-empty local namespace here.
        return referencesElement() || parent.isTypeImported();
    }

    /**
     * Returns true, if this element or its parent refers to a global type
     * or element definition.
     *
     * @return true or false
     */
    @Override
    public boolean isTypeImported() {
        // Same precondition as isElementImported: the parent must be set unless one of the local
        // checks is already true.
        return referencesType() || referencesElement() || parent.isTypeImported();
    }

    @Override
    void clearReferences() {
        // An empty namespace string is left in place; only a non-empty one is cleared.
        super.typename = null;
        if (targetNamespace != null && !targetNamespace.isEmpty())
            targetNamespace = null;
    }

    /**
     * Set the target namespace of the definition. Notice that this specifies not the namespace
     * of the type reference, but the namespace URI of an element reference.
     */
    public boolean setTargetNamespace(String uri) {
        // When the namespace is not imported, a uri equal to the parent's is stored as null so the
        // namespace stays inherited. Otherwise referencesElement would report it as an element
        // reference. The parent must be set on this path.
        if (uri != null && !isTypeImported()) {
            final String parentNamespace = parent.getTargetNamespace();
            if (uri.equals(parentNamespace))
                uri = null;
        }
        // Reports whether the stored value changed. Example: the stored value is null and uri
        // equals the parent's namespace; uri becomes null, so the result is false.
        boolean changed = uri == null ? targetNamespace != null : !uri.equals(targetNamespace);
        targetNamespace = uri;
        return changed;
    }

    /**
     * Set the type name and store the effective target namespace locally.
     */
    @Override
    public void setTypename(final String typename) {
        super.setTypename(typename);
        // Stores the effective namespace, possibly inherited, in the local field. From then on it
        // no longer follows the parent's namespace, and referencesElement returns true whenever it
        // is non-empty.
        targetNamespace = getTargetNamespace();
    }

    /**
     * Get the target namespace of a definition.
     * If no target namespace is specified, take the namespace of the parent.
     * At the root level, the namespace is null (or empty).
     */
    @Override
    public String getTargetNamespace() {
        if (targetNamespace != null)
            return targetNamespace;
        if (parent != null)
            return parent.getTargetNamespace();
        return null;
    }

    /**
     * Check if this element node has the same structure as another node.
     *
     * @param obj The node to compare the node to.
     * @return True if both nodes equal, false otherwise.
     */
    @Override
    protected boolean hasEqualStructure(final ContentDef obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof XMLElementDef))
            return false;
        XMLElementDef other = (XMLElementDef) obj;
        if (!localName.equals(other.getSimpleName()))
            return false;
        final String myTns = getTargetNamespace();
        final String otherTns = other.getTargetNamespace();
        if (myTns == null) {
            if (otherTns != null)
                return false;
        } else if (!myTns.equals(otherTns))
            return false;
        // Cardinalities are compared by reference, not by value. Keys, annotation, default value
        // and the fixed flag are not part of the comparison.
        if (this.cardinality != other.getCardinality())
            return false;
        return super.hasEqualStructure(other);
    }

    /**
     * Overwrite this node's properties with the properties of another node.
     * Children are preserved.
     *
     * @param other The node to copy from.
     */
    public void copyFrom(XMLElementDef other) {
        // Replaces the type, name, namespace, cardinality and annotation, but not the default
        // value, the fixed flag, keys or children. The annotation is cloned so later edits do not
        // reach the other element. schemaTypeName is overwritten even when already set, bypassing
        // setSchemaTypeName.
        copyTypeFrom(other.getContentType());
        schemaTypeName = other.schemaTypeName;
        cardinality = other.cardinality;
        localName = other.localName;
        targetNamespace = other.targetNamespace;
        if (other.annotation == null)
            annotation = null;
        else
            annotation = other.annotation.clone();
    }

    /**
     * Remove specified child from the parent element.
     * All keys referencing definitions in the subtree of the removed child are deleted too.
     */
    @Override
    public void removeChild(final XMLElementDef child) {
        // Keys are collected and removed before the child is detached. The list gathers keys
        // selecting nodes in the child's subtree, key references below this element that use the
        // child, and key definitions on this element or its ancestors that use it. A key may be
        // queued more than once. Repeat removals leave the lists unchanged, but they log and
        // notify again.
        List<ElementKey> keysToRemove = new LinkedList<ElementKey>();
        child.collectKeys(keysToRemove);
        collectKeyRefsReferencing(keysToRemove, child);
        collectKeyDefsReferencing(keysToRemove, child);
        for (ElementKey key : keysToRemove)
            removeKeyDef(key);
        super.removeChild(child);
    }

    /**
     * Remove an attribute from the element. Remove relationship definitions referring to the attribute too.
     */
    @Override
    public void removeAttribute(final XMLAttributeDef attr) {
        // Check first for relationship definitions referencing the attribute.
        List<ElementKey> keysToRemove = new LinkedList<ElementKey>();
        collectKeyRefsReferencing(keysToRemove, attr);
        collectKeyDefsReferencing(keysToRemove, attr);
        for (ElementKey key : keysToRemove)
            removeKeyDef(key);
        super.removeAttribute(attr);
    }

    /**
     * Collect all relationship definitions in or below this element.
     *
     * @param keyList The list to add all xs:key and xs:keyref constraints to to be removed.
     */
    private void collectKeys(List<ElementKey> keyList) {
        // Each key is listed under the element it selects, so walking the subtree finds every key
        // selecting a node in it. References selecting an element are queued before the keys
        // selecting it.
        keyList.addAll(keyRefs);
        for (BaseContentDef child : this.getChildDefs()) {
            // Assumes every child is an XMLElementDef; any other child type fails the cast.
            XMLElementDef def = (XMLElementDef) child;
            def.collectKeys(keyList);
        }
        keyList.addAll(keys);
    }

    /**
     * Collect all relationships which are referencing children and attributes
     * of the element.
     *
     * @param keyList The list which should receive all references.
     */
    public void collectKeyRefsReferencing(List<ElementKey> keyList,
            AttributeDef attrDef) {
        // Searches downward: key references selecting this element or a descendant.
        for (ElementKey key : keyRefs) {
            if (key.hasMember(attrDef))
                keyList.add(key);
        }
        for (BaseContentDef child : this.getChildDefs()) {
            XMLElementDef def = (XMLElementDef) child;
            def.collectKeyRefsReferencing(keyList, attrDef);
        }
    }

    /**
     * Collect relationship definitions in this element or its ancestors.
     *
     * @param keyList The list to add all xs:key and xs:keyref constraints to to be removed.
     */
    public void collectKeyDefsReferencing(List<ElementKey> keyList,
            AttributeDef attrDef) {
        // Searches upward: key definitions held by this element and by each element ancestor.
        for (ElementKey key : keyDefs) {
            if (key.hasMember(attrDef))
                keyList.add(key);
        }
        if (parent instanceof XMLElementDef)
            ((XMLElementDef) parent).collectKeyDefsReferencing(keyList, attrDef);
    }

    /**
     * Remove all outgoing relationship definitions of this element.
     */
    public void removeAllKeyDefs() {
        // Iterates over a copy because removeKeyDef removes from keyDefs. Looping over keyDefs
        // directly would modify the list during iteration.
        List<ElementKey> myKeys = new LinkedList<ElementKey>();
        myKeys.addAll(getKeyDefs());
        for (ElementKey key : myKeys)
            removeKeyDef(key);
    }

    /**
     * Create a clone of all relationship definitions of the source element for this element.
     * Assert: Both elements have identical children and they display the same namespaces in their parents.
     *
     * @param sourceElement The source to copy the keys and references from.
     * @param treeType      XML Schema definition store namespaces to reuse.
     */
    public void copyKeysFrom(XMLElementDef sourceElement,
            RootElementDef treeType) {
        NamespaceContext targetNamespaces = treeType.getNamespaceContext();
        // Unprefixed XPath names resolve to no namespace unless the element form is qualified. In
        // that case they resolve to this element's effective namespace.
        String defaultNamespace = ""; // for elements, there is no default
        // namespace in XPath
        if (treeType.isElementFormQualified())
            defaultNamespace = this.getTargetNamespace();
        // Elements created without init have no key lists. They are created here so addKeyDef can
        // register the copies.
        if (keyDefs == null) {
            keyDefs = new ArrayList<ElementKey>(4);
            keys = new ArrayList<ElementKey>(4);
            keyRefs = new ArrayList<ElementKey>(4);
        }
        List<ElementKey> sourceKeys = sourceElement.getKeyDefs();
        SourcePos sourcePos;
        for (ElementKey key : sourceKeys) {
            // Create a new key
            String type = key.getType();
            String name = key.getName();
            ChildNodeExpression selector = key.getSelectorPath();
            String selectorpath = selector.toString();
            sourcePos = new SourcePos(selectorpath, 1);
            try {
                ChildNodeExpression selectPath = InternalParserFactory
                        .parseChildNodeExpression(sourcePos, targetNamespaces,
                                defaultNamespace, this);
                // Find a corresponding key in this tree and reference it
                ElementKey sourceRefKey = key.getReferencedKey();
                ElementKey referencedKey = null;
                if (sourceRefKey != null) {
                    String refName = sourceRefKey.getName();
                    referencedKey = lookupKeyByName(refName);
                }
                ElementKey newKey = new ElementKey(type, this, name,
                        selectPath, null);
                if (type.equals("keyref"))
                    newKey.setReferencedKey(referencedKey);
                // Now parse and set the field paths
                XMLElementDef keyElement = newKey.getElementDef();
                for (PathExpression sourceFieldPath : key.getFields()) {
                    String keyPath = sourceFieldPath.toString();
                    sourcePos = new SourcePos(keyPath, 1);
                    PathExpression fieldPath = InternalParserFactory
                            .parsePathExpression(sourcePos,
                                    targetNamespaces, defaultNamespace,
                                    keyElement, null);
                    newKey.addField(fieldPath);
                }
                addKeyDef(newKey);
            } catch (SyntaxException ex) {
                LogHelper.logError(
                        "Failed to copy keys from XML element "
                                + sourceElement.getDisplayName(), ex);
            }
        }
    }

    /**
     * Perform the modifications indicated in the replacement elements,
     * but do not set ids for replaced properties. They are replaced with
     * currently set properties.
     *
     * @param replacement The reload replacement properties
     */
    protected void apply(final int pos,
            final TypeReplacementNode replacement, RootElementDef treeType) {
        // The deleted child is removed first, which also drops its keys, and then detached from
        // its parent. The method returns early, so no further changes apply.
        if (replacement.hasStatus(ReloadStatus.DELETE)) {
            XMLElementDef oldElement = replacement.getOldDef();
            removeChild(oldElement);
            oldElement.setStructParent(null);
            logChange(ChangeState.NODE_REMOVED, oldElement);
            notifyViews();
            return;
        }
        if (replacement.hasStatus(ReloadStatus.NEW)) {
            // Clear all properties set by the reload parser from the structure.
            replacement.clearIds();
            XMLElementDef newElement = replacement.getNewDef();
            addChild(newElement, pos);
        } else if (replacement.hasStatus(ReloadStatus.REPLACE)) {
            XMLElementDef oldElement = replacement.getOldDef();
            XMLElementDef newElement = replacement.getNewDef();
            oldElement.copyFrom(newElement);
            // Apply child definitions.
            int elementPos = 0; // position is absolute within each parent
            // Each child replacement takes the next position, whatever its status.
            for (TypeReplacementNode childReplacement : replacement.getChildReplacements())
                oldElement.apply(elementPos++, childReplacement, treeType);
            for (AttributeReplacementNode attrReplacement : replacement.getAttributeReplacements())
                oldElement.apply(attrReplacement);
            // Keys are rebuilt only after the children are updated, because copyKeysFrom parses
            // paths against this element's current subtree. Simple new types keep their existing
            // key definitions.
            if (!newElement.isSimple()) {
                // Create new key definitions according to the key definitions of the new type.
                oldElement.removeAllKeyDefs();
                oldElement.copyKeysFrom(newElement, treeType);
            }
            oldElement.logChange();
            oldElement.notifyViews();
        }
    }

    /**
     * Perform the modifications indicated in the replacement elements,
     * but do not set ids for replaced properties. They are used for definitions
     * without ids as created by the reload parsers.
     *
     * @param replacement The replacement properties
     */
    protected void apply(final AttributeReplacementNode replacement) {
        if (replacement.hasStatus(ReloadStatus.DELETE)) {
            XMLAttributeDef oldAttr = replacement.getOldDef();
            removeAttribute(oldAttr);
            oldAttr.setStructParent(null);
            logChange(ChangeState.NODE_REMOVED, oldAttr);
        } else if (replacement.hasStatus(ReloadStatus.NEW)) {
            XMLAttributeDef newAttr = replacement.getNewDef();
            newAttr.setId(null);
            addAttribute(newAttr);
            // When there are children, the first child is passed along with the attribute
            // creation.
            if (childDefs.size() > 0)
                logChange(ChangeState.NODE_CREATED, newAttr, childDefs.get(0));
            else
                logChange(ChangeState.NODE_CREATED, newAttr);
        } else if (replacement.hasStatus(ReloadStatus.REPLACE)) {
            XMLAttributeDef oldAttr = replacement.getOldDef();
            XMLAttributeDef newAttr = replacement.getNewDef();
            oldAttr.copyFrom(newAttr);
            oldAttr.logChange();
            oldAttr.notifyViews();
        }
    }

    /**
     * Create a new path expression to this node.
     *
     * @return A SimpleNodePathExpression relative to the provided context expression.
     */
    @Override
    public SimpleNodePathExpression getExpression(
            final AbstractNodeExpression contextExpr) {
        return new SimpleNodePathExpression(this, contextExpr);
    }

    /**
     * Search 'def' in the entire tree and return its location
     * in form of a node expression.
     * This method does not search horizontaly in the tree. That is:
     * children are only searched in descendants of the current element.
     * Note, that AttributeDef is not a subclass of ContentDef in this model,
     * 'def' is only allowed to be an ordinary ContentDef.
     *
     * @param def         The node definition to search.
     * @param contextExpr The current context of the search. It is null
     *                    except if <code>parent</code> exists, in which case this expression
     *                    points to the parent of 'this'.
     * @return The location of 'def' in an extended expression or
     * null if 'def' is not found in the entire tree.
     */
    @Override
    public AbstractNodeExpression searchOther(final ContentDef def,
            final AbstractNodeExpression contextExpr) {
        AbstractNodeExpression result;
        ParentNodeExpression parentExpr = new ParentNodeExpression(contextExpr,
                getName());
        for (BaseContentDef child : this.childDefs) {
            result = child.searchInChild(def, parentExpr);
            if (result != null)
                return result;
        }
        // The search stops at the root. Each level wraps the context in another parent step, so
        // the result climbs from the starting element.
        if (parent == null)
            return null;
        return parent.searchOther(def, parentExpr);
    }

    /**
     * Search 'def' in the entire tree and return its location
     * in form of a node expression.
     *
     * @param def The node definition to search.
     * @return The location of 'node' in an expression or
     * null if 'node' is not part of the graph containing the node.
     */
    public AbstractNodeExpression searchOther(final ContentDef def) {
        // A root element returns null even when def lies in its own subtree, because the search
        // starts at the parent.
        if (parent == null)
            return null;
        final AbstractNodeExpression identityExpr = new SelfNodeExpression(getName());
        return parent.searchOther(def, identityExpr);
    }

    /**
     * Search or build a path from 'this' to 'def' in the
     * parent tree and return it as node expression.
     * Child nodes must not be searched.
     *
     * @param def         The node definition to search.
     * @param contextExpr The current context of the search.
     * @return The location of 'def' in an expression or
     * null if 'def' is not part of the parent graph of 'this'.
     */
    @Override
    public AbstractNodeExpression searchInParent(final ContentDef def,
            final AbstractNodeExpression contextExpr) {
        if (this == def) // cycle
            return new ParentNodeExpression(contextExpr, getName());
        if (parent == null)
            return null;
        return parent.searchInParent(def,
                new ParentNodeExpression(contextExpr, getName()));
    }

    /**
     * Search 'def' and build the path from 'this' to 'def' in the
     * parent tree. Child nodes will not be searched.
     *
     * @param def The definition to find the target of.
     * @return The location of 'def' in an expression or
     * null if 'def' is not part of the parent graph of 'this'.
     */
    public AbstractNodeExpression searchUp(final ContentDef def) {
        final AbstractNodeExpression identityExpr = new SelfNodeExpression(getName());
        if (this == def) // cycle?!
            return identityExpr;
        if (parent == null)
            return null;
        return parent.searchInParent(def, identityExpr);
    }

    /**
     * Build a Expression from the ancestor to this element
     * and return the node expression.
     *
     * @param ancestor A direct or indirect ancestor of this element.
     * @return The location of this element relative to the ancestor.
     */
    @Override
    public ChildNodeExpression buildChildNodeExpr(final ContentDef ancestor) {
        ChildNodeExpression context = null;
        if (parent != null) {
            // Example: for the chain A/B/C, C.buildChildNodeExpr(A) yields a child step B with no
            // context, followed by C. If the ancestor is never met, the path is built from the
            // topmost element.
            if (parent == ancestor)
                return new ChildNodeExpression(null, this);
            context = parent.buildChildNodeExpr(ancestor);
        }
        return new ChildNodeExpression(context, this);
    }

    /**
     * Search 'def' in the child tree and return its location
     * in form of a node expression.
     *
     * @param def         The node definition to search.
     * @param contextExpr The current context of the search. It is null
     *                    except if <code>parent</code> exists, in which case this expression
     *                    points to the parent of 'this'.
     * @return The location of 'def' in an extended expression or
     * null if 'def' is not part of the subtree of 'this'.
     */
    @Override
    public ChildNodeExpression searchInChild(ContentDef def,
            AbstractNodeExpression contextExpr) {
        ChildNodeExpression childExpr = new ChildNodeExpression(contextExpr,
                this);
        if (this == def)
            return childExpr;
        for (BaseContentDef child : this.childDefs) {
            ChildNodeExpression res = child.searchInChild(def, childExpr);
            if (res != null)
                return res;
        }
        return null;
    }

    /**
     * Search 'def' in the entire tree and return its location
     * in form of a node expression.
     * This method does not search horizontaly in the tree. That is:
     * children are only searched in descendants of the current element
     * after all ascendants have been searched.
     *
     * @param def The node definition to search.
     * @return The location of 'def' in an extended expression or
     * null if 'def' is not found in the entire tree.
     */
    @Override
    public AbstractNodeExpression search(final ContentDef def) {
        AbstractNodeExpression result = null;
        // Search order: ancestors first, then this element's subtree, then the rest of the tree
        // through searchOther.
        if (parent != null)
            result = parent.searchInParent(def,
                    new SelfNodeExpression(getName()));
        if (result == null)
            for (BaseContentDef child : this.childDefs) {
                result = child.searchInChild(def, null);
                if (result != null)
                    break;
            }
        if (result == null)
            result = searchOther(def);
        return result;
    }

    /**
     * Build a path expression from this node to attributeDef's owner followed by
     * an optional reference to the (attribute) field. If no path exists in the
     * source document, return null.
     * Multiple XML elements are addressed by a self path on the element itself.
     *
     * @param sourceAttrDef The source attribute definition.
     * @return The path or null.
     */
    @Override
    public PathExpression buildPathExpression(final AttributeDef sourceAttrDef) {
        if (this == sourceAttrDef)
            return new SelfPathExpression(this, new SelfNodeExpression(
                    getName()));
        final ContentDef attrOwner = sourceAttrDef.getOwner();
        AbstractNodeExpression nodeExpr;
        nodeExpr = null;
        if (sourceAttrDef instanceof XMLElementDef) {
            XMLElementDef sourceElementDef = (XMLElementDef) sourceAttrDef;
            // A repeating element is addressed as a node with a self path, not as a field of its
            // owner. When this element owns it, a direct child step is used without searching.
            if (sourceElementDef.isMultiple()) {
                if (this == attrOwner) { // subtree search
                    nodeExpr = new ChildNodeExpression(null, sourceElementDef);
                } else {
                    nodeExpr = search(sourceElementDef);
                }
                if (nodeExpr == null)
                    return null;
                return new SelfPathExpression(sourceElementDef, nodeExpr);
            }
            // For simple elements, just fall down to the simple type handling to
            // link to the Content field of the element owner directly.
        }
        if (this == attrOwner)
            nodeExpr = new SelfNodeExpression(getName());
        else
            nodeExpr = search(attrOwner);
        if (nodeExpr != null)
            return sourceAttrDef.getExpression(nodeExpr);
        return null;
    }

    /**
     * Traverse the subtree of this element definition and call a visit method
     * on the handler for every node encountered.
     *
     * @param handler The visitor called for every node.
     */
    @Override
    public boolean traverseTree(final ContentVisitor handler)
            throws EpiBaseException {
        // A false visit prunes only this subtree and still returns true, so the walk continues
        // with siblings. False propagates only when a child's traversal returns it.
        if (!handler.visit(this))
            return true;
        for (BaseContentDef child : this.childDefs) {
            if (!child.traverseTree(handler))
                return false;
        }
        return true;
    }

    /**
     * Return list of {@link ElementKey} objects tied to this element.
     */
    public List<ElementKey> getKeyDefs() {
        return keyDefs;
    }

    /**
     * Add the {@link ElementKey} object to its context and selected elements.
     *
     * @param keyDef Key definition to be added
     */
    public static void addKeyDef(ElementKey keyDef) {
        XMLElementDef contextElement = keyDef.getContextElement();
        XMLElementDef selectElement = keyDef.getElementDef();
        contextElement.keyDefs.add(keyDef);
        // Registers the key twice: on the context element that defines it, and on the element its
        // selector selects. No duplicate check is made.
        if (keyDef.isReference())
            selectElement.keyRefs.add(keyDef);
        else
            selectElement.keys.add(keyDef);
    }

    /**
     * Remove the {@link ElementKey} object from its context and selected elements.
     *
     * @param keyDef Key definition to be removed
     */
    public static void removeKeyDef(ElementKey keyDef) {
        XMLElementDef contextElement = keyDef.getContextElement();
        XMLElementDef selectElement = keyDef.getElementDef();
        contextElement.keyDefs.remove(keyDef);
        // Removes from both lists of the selected element, whatever the key's type.
        selectElement.keys.remove(keyDef);
        selectElement.keyRefs.remove(keyDef);
        selectElement.logChange();
        selectElement.notifyViews();
    }

    /**
     * Check if the key definition is referenced sombewhere in the tree
     * of the selected element.
     *
     * @param keyDef The key which may have been referenced
     * @return true if the key is referenced
     */
    public static boolean isKeyReferenced(final ElementKey keyDef) {
        final XMLElementDef selectElement = keyDef.getElementDef();
        // Only references selecting the key's element or its descendants are checked.
        return selectElement.containsKeyRefTo(keyDef);
    }

    /**
     * Check if a reference is pointing to the key definition.
     */
    private boolean containsKeyRefTo(final ElementKey keyDef) {
        // Search for local keyrefs, then for keyrefs in the children
        for (ElementKey ref : keyRefs) {
            if (keyDef == ref.getReferencedKey())
                return true;
        }
        for (BaseContentDef child : this.childDefs) {
            if (child instanceof XMLElementDef) {
                XMLElementDef def = (XMLElementDef) child;
                if (def.containsKeyRefTo(keyDef))
                    return true;
            }
        }
        return false;
    }

    /**
     * Return all key definitions of the current element and its children.
     */
    public void getAllKeyDefs(List<ElementKey> allKeys) {
        allKeys.addAll(keyDefs);
        for (BaseContentDef child : this.childDefs) {
            if (child instanceof XMLElementDef) {
                XMLElementDef def = (XMLElementDef) child;
                def.getAllKeyDefs(allKeys);
            }
        }
    }

    /**
     * Look for a key definition with the provided name.
     * It starts at the current element and searches its subtree.
     *
     * @param name The name of the key to look up
     * @return The {@link ElementKey} or null if not found.
     */
    public ElementKey lookupKeyByName(String name) {
        // Depth first, this element's definitions before its children's. The first name match
        // wins.
        for (ElementKey key : keyDefs)
            if (name.equals(key.getName()))
                return key;
        for (BaseContentDef child : this.childDefs) {
            if (child instanceof XMLElementDef) {
                XMLElementDef def = (XMLElementDef) child;
                ElementKey key = def.lookupKeyByName(name);
                if (key != null)
                    return key;
            }
        }
        return null;
    }

    /**
     * Look for a key with the id among the keys selecting this element.
     *
     * @param keyId The id to look up.
     * @return The key or null if not found.
     */
    public ElementKey lookupKeyByID(String keyId) {
        for (ElementKey key : keys)
            if (keyId.equals(key.getID()))
                return key;
        return null;
    }

    /**
     * Find the key selecting this element whose field types match
     * the provided field paths.
     *
     * @param refFields The field paths to compare with.
     */
    public ElementKey findKey(List<PathExpression> refFields) {
        int refCnt = refFields.size();
        for (ElementKey key : keys) {
            List<PathExpression> fields = key.getFields();
            if (fields.size() != refCnt)
                continue;
            int index = 0;
            boolean found = true;
            for (PathExpression field : fields) {
                // Field types are compared by reference and in order. The first key with the same
                // count and matching types is returned.
                if (field.getType() != refFields.get(index++).getType()) {
                    found = false;
                    break;
                }
            }
            if (found)
                return key;
        }
        return null;
    }

    /**
     * See #findKey(List)
     *
     * @param attrs The attributes whose names are compared with the key fields.
     */
    public boolean containsKey(List<AttributeDef> attrs) {
        int attrCnt = attrs.size();
        boolean found = false;
        for (ElementKey key : keys) {
            List<PathExpression> fields = key.getFields();
            if (fields.size() != attrCnt)
                continue;
            int index = 0;
            found = true;
            for (PathExpression field : fields) {
                // Fields are matched to attributes by name and in order. An empty key list yields
                // false.
                if (!field.getAttributeDef().getName().equals(attrs.get(index++).getName())) {
                    found = false;
                    break;
                }
            }
            if (found)
                return true;
        }
        return found;
    }

    /**
     * Provide access to the keys selecting this element (key references
     * are not included).
     *
     * @return The list of keys.
     */
    public List<ElementKey> getKeys() {
        return keys;
    }

    /**
     * Return all locally defined keys of the element and all children.
     *
     * @param result The result to which all local and inherited keys are added.
     */
    public void getAllKeys(List<ElementKey> result) {
        for (ElementKey key : keyDefs)
            if (!key.isReference())
                result.add(key);
        for (BaseContentDef child : this.childDefs) {
            if (child instanceof XMLElementDef) {
                XMLElementDef def = (XMLElementDef) child;
                def.getAllKeys(result);
            }
        }
    }

    /**
     * Find a keyref corresponding to the key id. If no such key
     * exists, null is returned.
     *
     * @param keyId The id to look up.
     * @return The key or null if not found.
     */
    public ElementKey lookupKeyRefById(String keyId) {
        for (ElementKey ref : keyRefs) {
            if (keyId.equals(ref.getID())) {
                return ref;
            }
        }
        return null;
    }

    /**
     * Return the key references selecting this element.
     * Returns the internal list of references. (Do not modify directly.)
     */
    public List<ElementKey> getKeyRefs() {
        return keyRefs;
    }

    /**
     * Get the cardinality of the content, e.g. "1" in case of one occurrence
     * of the field parameter.
     *
     * @return The cardinality of the field parameter.
     */
    @Override
    public Cardinality getCardinality() {
        return cardinality;
    }

    @Override
    public void setCardinality(final Cardinality cardinality) {
        this.cardinality = cardinality;
    }

    public String getEndLabel() {
        return getCardinality().getLabel();
    }

    public String getMiddleLabel() {
        return "";
    }

    public String getStartLabel() {
        return "";
    }

    /**
     * As a tree relationship, the edge runs from the owner to this element. The setters below are
     * no-ops, so the edge cannot be rewired through this interface.
     */
    @Override
    public BaseContentDef getSource() {
        return this.parent;
    }

    @Override
    public XMLElementDef getTarget() {
        return this;
    }

    /*
     * These TreeNodeRelationshipInterface functions have no effect here.
     */
    @Override
    public void setSource(NodeInterface model) {
    }

    @Override
    public void setTarget(NodeInterface model) {
    }

    @Override
    public int searchMaxId(int maxId) {
        int result = super.searchMaxId(maxId);
        // Only key definitions held here count toward the maximum, so each key is counted at its
        // defining element.
        for (ElementKey keyDef : keyDefs) {
            result = Math.max(result, parseId(keyDef.getID()));
        }
        return result;
    }

}
