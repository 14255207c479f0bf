package emds.mapping.type;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.mapping.IdGenerator;
import emds.mapping.expr.ChildNodeExpression;
import emds.mapping.expr.PathExpression;
import emds.util.LocalizedStringRepository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * The Class ElementKey implements a key (and unique and keyref as kind of key).
 */
public class ElementKey implements Comparable<ElementKey> {
    /**
     * Key type. A key is identified by the selector (the element to which the
     * key belongs to), the name and the type of the key.
     */
    public static final String KEY = "key";

    /**
     * Unique constraint type. A key is identified by the selector (the element
     * to which the key belongs to), the name and the type of the key.
     */
    public static final String UNIQUE = "unique";

    /**
     * Key reference type. A key is identified by the selector (the element to
     * which the key belongs to), the name and the type of the key.
     */
    public static final String KEYREF = "keyref";

    /**
     * Flag whether this is a key, unique or keyref.
     */
    private String type;

    /**
     * The key towards which this key points if this is a key ref
     */
    private ElementKey referencedKey;

    /**
     * The type on which the constraint is defined. The constraint is inherited by
     * descendants.
     */
    private XMLElementDef context;

    /**
     * The name of the key.
     */
    private String keyName;

    /**
     * The key element def (depends on the selector path expression).
     */
    private XMLElementDef elementDef;

    /**
     * The selector path from the context element to the key element.
     */
    private ChildNodeExpression selectPath;

    /**
     * The fields describe the members of the key. Each field contains a path
     * expression that represents an element or an attribute child of a
     * matching element.
     */
    protected List<PathExpression> fields;

    /**
     * Unique ID of the key
     */
    private String keyId;

    /**
     * Constructs a new key for an element.
     * 
     * @param type --
     *      Type of the key (class constant)
     * @param context --
     *        The context type to construct an element path (aka selector)
     * @param name --
     *        Name of the key. The name must be unique in the context of the parent
     *        (owner) of the key element.
     * @param elementDef --
     *        The key element given as root to find the element
     * @param id --
     *        The key ID
     */
    public ElementKey(String type, XMLElementDef context, String name, XMLElementDef elementDef, String id) {
        this.type = type;
        this.context = context;
        keyId = id;
        keyName = name;
        this.elementDef = elementDef;
        // The selector path is built from the key element relative to the context element.
        selectPath = elementDef.buildChildNodeExpr(context);
        fields = new ArrayList<PathExpression>(8);
    }

    /**
     * Constructs a new key for an element.
     * 
     * @param type --
     *      Type of the key (class constant)
     * @param context --
     *        The context type on which the key is defined
     * @param name --
     *        Name of the key. The name must be unique in the context of the parent
     *        (owner) of the key element.
     * @param selectPath --
     *        The key selector expression
     * @param id --
     *        The key ID
     */
    public ElementKey(String type, XMLElementDef context, String name, ChildNodeExpression selectPath, String id) {
        this.type = type;
        this.context = context;
        keyId = id;
        keyName = name;
        // The key element is taken from the selector path, so the two always agree.
        this.elementDef = selectPath.getElementDef();
        this.selectPath = selectPath;
        // Fields start empty; a key without fields counts as unused.
        fields = new ArrayList<PathExpression>(8);
    }

    /**
     * Compares this key with another key.
     * The comparison orders the keys by element name, type and key name.
     * 
     * @param key the other key to compare
     * @return negative number for this smaller key, positive for greater keys.
     */
    @Override
    public int compareTo(ElementKey key) {
        // Orders by element simple name, then type string, then key name. Within one element and
        // name, "key" sorts before "keyref" and "keyref" before "unique". equals is not
        // overridden, so distinct keys can compare as 0.
        int result = this.elementDef.getSimpleName().compareTo(key.elementDef.getSimpleName());
        if (result == 0)
            result = this.type.compareTo(key.type);
        if (result == 0)
            result = this.keyName.compareTo(key.getName());
        return result;
    }

    /**
     * Returns a short description of the key to output or show: the key name, the
     * element name and the names of the field attributes.
    * @return the description of the key
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.keyName);
        builder.append(" on ");
        builder.append(getElementDef().getSimpleName());
        builder.append('(');
        int count = 0;
        for (PathExpression expr : this.fields) {
            if (count++ > 0)
                builder.append(',');
            // Each field is shown by its attribute's simple name.
            builder.append(expr.getAttributeDef().getSimpleName());
        }
        builder.append(')');
        return builder.toString();
    }
    /**
     * Link this foreign key with the key which is referenced. Note that the referenced key can be also a foreign 
     * key which references the last key in the chain. 
     * @param referencedKey -- 
     *      The referred key
     */
    public void setReferencedKey(ElementKey referencedKey) {
        // No check is made here. validate compares this key's fields against the referenced key.
        this.referencedKey = referencedKey;
    }

    /**
     * Return whether this key is a key reference
     * 
     * @return true for a keyref
     */
    public boolean isReference() {
        // The type is compared by content with KEYREF.
        return type.equals(KEYREF);
    }

    /**
     * Gets the referenced key which must have the same members in the same order.
     * @return the referenced key or null
     */
    public ElementKey getReferencedKey() {
        return this.referencedKey;
    }

    /**
     * Gets the key type
     * @return the key type
     */
    public String getType() {
        return type;
    }

    /**
     * Check whether this is a valid foreign key. 
     * Only checks the number and data types of the members, not their names. 
     * @throws ConfigurationException when key is not well defined
     */
    public void validate() throws ConfigurationException {
        // Keys without a referenced key, such as key and unique, always pass.
        if (this.referencedKey == null)
            return;
        List<PathExpression> referencedFields = referencedKey.getFields();
        // Field counts must match. The message reports this key's own count.
        if (this.fields.size() != referencedFields.size())
            throw new ConfigurationException(LocalizedStringRepository.get(
                "exception.foreign_key_{0}_needs_{1}_fields",
                new Object[]{this.getName(), Integer.valueOf(this.fields.size())}
            ));
        // Fields are matched by position and only their types are compared, not their names. A
        // reference to (int, string) needs two fields of those types in that order.
        int idx = 0;
        for (PathExpression refField : referencedFields) {
            PathExpression fld = this.fields.get(idx++);
            if (fld.getType() != refField.getType())
                throw new ConfigurationException(LocalizedStringRepository.get(
                    "exception.foreign_key_{0}:_expected_type_{1}_for_field_{2}",
                    new Object[]{this.getName(), refField.getType(), fld.toString()}
                ));
        }
    }

    /**
     * Gets the id.
     * 
     * @return the id
     */
    public String getID() {
        return this.keyId;
    }

    /**
     * Sets the id.
     * 
     * @param keyId
     *            the new ID of the element
     */
    public void setID(String keyId) {
        this.keyId = keyId;
    }

    /**
     * Creates a new ID for this key from the prefix and the next generated number
     * 
     * @param idGenerator Generator for next ID
     * @param prefix the prefix of the id
     */
    void changeId(IdGenerator idGenerator, String prefix) {
        // For example, prefix "k" and next id 12 give "k12".
        StringBuilder builder = new StringBuilder(10);
        builder.append(prefix);
        builder.append(idGenerator.nextId());
        this.keyId = builder.toString();
    }

    /**
     * Sets the key name.
     * 
     * @param name
     *            the new name of the key.
     */
    public void setName(String name) {
        this.keyName = name;
    }

    /**
     * Gets the key name.
     * 
     * @return the key name. The name must be unique within the context of its
     *         parent (owner)
     */
    public String getName() {
        return this.keyName;
    }

    /**
     * Gets a qualified name of the key without prefix.
     * @return The qualified name in the target namespace of the context element.
     * This name has no prefix.
     */
    public QName getQName() {
        // The namespace comes from the context element, not from the key element.
        return new QName(context.getTargetNamespace(), keyName);
    }

    /**
     * Gets the element to which the key belongs
     * 
     * @return the element.
     */
    public XMLElementDef getElementDef() {
        return this.elementDef;
    }

    /**
     * Gets the type on which the constraint is defined. The constraint is inherited
     * by all descendants of this type
     * 
     * @return the context
     */
    public XMLElementDef getContextElement() {
        return this.context;
    }

    /**
     * Gets the select path to the target elements that need to have this key
     * 
     * @return The selector
     */
    public ChildNodeExpression getSelectorPath() {
        return this.selectPath;
    }

    /**
     * Convenience method to set all fields of a key.
     * 
     * @param fieldExpr
     *            the list of all key attributes
     */
    public void setFields(List<PathExpression> fieldExpr) {
        // The list is stored, not copied, so later changes by the caller show up in this key.
        this.fields = fieldExpr;
    }

    /**
     * Adds a field expression to this key.
     * 
     * @param fieldExpr
     *            The field to add
     */
    public void addField(PathExpression fieldExpr) {
        this.fields.add(fieldExpr);
    }

    /**
     * Adds an attribute field to this key. An expression is built from the attribute
     * definition
     * 
     * @param fieldDef
     *            The field to add
     */
    public void addField(AttributeDef fieldDef) {
        XMLElementDef elementDef = getElementDef();
        PathExpression fieldExpr = elementDef.buildPathExpression(fieldDef);
        this.fields.add(fieldExpr);
    }

    /**
     * Gets the fields of this key
     * 
     * @return the fields. If the list is empty, the key is unused.
     */
    public List<PathExpression> getFields() {
        // This is the live list; changing it changes the key.
        return this.fields;
    }

    /**
     *   Checks whether this key has the same fields as a specified key. The fields must be defined 
     *   by the same attribute declarations and the order must be the same. 
     * @param otherKey --
     *           The other key to compare with
     * @return --
     *       true if both keys have the same field
     */
    public boolean hasSameFields(ElementKey otherKey) {
        return hasFields(otherKey.fields);
    }

    /**
     * Checks wether this key has the specified fields in the same order. Two keys can have the same
     * field set, which is possible for alternative selections
     * 
     * @param fields --
     *         The fields to check for. 
     * @return --
     *        true if the keys has the fields, false if there are fields not defined for this key
     */
    public boolean hasFields(List<PathExpression> fields) {
        if (this.fields.size() != fields.size())
            return false;
        Iterator<PathExpression> others = fields.iterator();
        for (PathExpression path: this.fields) {
            PathExpression otherPath = others.next();
            // Attribute definitions are compared by reference, so fields from different
            // declarations never match, even with the same name.
            if (path.getAttributeDef() != otherPath.getAttributeDef())
                return false;
        }
        return true;
    }

    /**
     * Checks whether this is a member of the key
     * 
     * @param attrDef --
     *         The attribute to check whether it is member of the key
     * @return the boolean
     */
    public boolean hasMember(AttributeDef attrDef) {
        for (PathExpression path : fields) {
            if (attrDef == path.getAttributeDef())
                return true;
        }
        return false;
    }
    /**
     * Checks whether a PathExpression is a member of the key. 
     * @param pathExpr --
     *     The expression to check
     * @return the check result
     */
    public boolean hasMember(PathExpression pathExpr) {
        // Membership here relies on PathExpression.equals, unlike the reference check for
        // attributes.
        return this.fields.contains(pathExpr);
    }

    /**
     * Removes the fields that refer to the specified attribute
     * 
     * @param field --
     *         The field to remove.
     * @return --
     *        The number of key members. Zero means that the key is empty
     */
    public int removeField(AttributeDef field) {
        // Removes every field bound to the attribute, not just the first, and counts the ones
        // left.
        int count = 0;
        Iterator<PathExpression> iterator = fields.iterator();
        while (iterator.hasNext()) {
            PathExpression path = iterator.next();
            if (field == path.getAttributeDef())
                iterator.remove();
            else
                ++count;
        }
        return count;
    }
    /**
     * Checks if this key contains the specified fields in any order. 
     * @param kFields the fields to check
     * @return True if this key contains all fields
     */
    public boolean contains (List<PathExpression> kFields) {
        // Order and extra fields of this key are ignored; an empty list gives true.
        for (PathExpression kField : kFields) {
            if (!hasMember(kField))
                return false;
        }
        return true;
    }

}
