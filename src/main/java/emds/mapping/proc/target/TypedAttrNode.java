/*
 * Represents an attribute in a typed XML tree, exposed through the standard DOM Attr interface. An
 * attribute is built either from a schema attribute definition attached to an owning element, or
 * from a bare qualified name with no parent. When the definition is present, it supplies the local
 * name and namespace; otherwise the qualified name does. A single string field is read and written
 * by every value accessor. Cloning produces a detached copy that keeps the definition, name and
 * value.
 */
package emds.mapping.proc.target;

import emds.mapping.type.XMLAttributeDef;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

public class TypedAttrNode extends TypedXmlNode implements Attr {
    private QName qname;
    private XMLAttributeDef def;
    /**
     * Each constructor starts this at the empty string, so every value getter returns "" until a
     * setter changes it.
     */
    private String value;

    /**
     * Takes the owner document from the element and makes that element the parent, so getName
     * resolves the prefix through the element.
     */
    public TypedAttrNode(TypedElementNode element, XMLAttributeDef def) {
        super(element.getOwnerDocument(), element);

        qname = def.getName();
        this.def = def;
        value = "";
    }

    /**
     * Creates an attribute with no definition and no parent, as TypedDocument.createAttribute
     * does; every name accessor then falls back to the stored QName.
     */
    public TypedAttrNode(TypedDocument ownerDocument, QName qname) {
        super(ownerDocument, null);
        this.qname = qname;
        this.value = "";
    }

    /**
     * Used only by cloneNode; accepts a null definition, which leaves the QName null until the
     * caller sets it.
     */
    private TypedAttrNode(XMLAttributeDef def) {
        super(null, null);

        qname = def == null ? null : def.getName();
        this.def = def;
        value = "";
    }

    @Override
    public TypedAttrNode cloneNode(boolean deep) {
        TypedAttrNode result = new TypedAttrNode(def);
        // The QName is copied after construction because the constructor derives it only from the
        // definition, and that is null for QName-built attributes.
        result.qname = qname;
        result.value = value;
        return result;
    }

    public boolean isReal() {
        return true;
    }

    @Override
    public boolean isEqualNode(Node arg) {
        // Nodes match when the base comparison passes and the local name, the definition's target
        // namespace and the value are all equal.
        if (super.isEqualNode(arg) && getLocalName().equals(arg.getLocalName())) {
            String namespace = def.getTargetNamespace();
            if (namespace.equals(arg.getNamespaceURI()))
                return value.equals(arg.getNodeValue());
        }
        return false;
    }

    public XMLAttributeDef getDef() {
        return def;
    }

    @Override
    public boolean getSpecified() {
        return true;
    }

    @Override
    public TypedElementNode getOwnerElement() {
        // The owning element is returned here, while getParentNode returns null, as DOM requires
        // for attribute nodes.
        return parent;
    }

    @Override
    public TypeInfo getSchemaTypeInfo() {
        return null;
    }

    @Override
    public boolean isId() {
        return false;
    }

    @Override
    public TypedXmlNode getParentNode() {
        return null;
    }

    @Override
    public short getNodeType() {
        return ATTRIBUTE_NODE;
    }

    @Override
    public String getNodeName() {
        return getName();
    }

    @Override
    public String getName() {
        // Without a parent, the stored prefix is used directly: prefix "x" and local part "id"
        // give "x:id", and an empty prefix gives just "id".
        if (parent == null)
            return qname.getPrefix().isEmpty() ? qname.getLocalPart() : qname.getPrefix() + ":" + qname.getLocalPart();
        return parent.qualifiedName(qname);
    }

    public QName getQName() {
        return qname;
    }

    @Override
    public String getLocalName() {
        return def == null ? qname.getLocalPart() : def.getSimpleName();
    }

    @Override
    public String getNamespaceURI() {
        return def == null ? qname.getNamespaceURI() : def.getTargetNamespace();
    }

    @Override
    public String getPrefix() {
        // The prefix is looked up from the namespace URI rather than read from the stored QName.
        return getPrefixOf(getNamespaceURI());
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) throws DOMException {
        this.value = value;
    }

    @Override
    public String getNodeValue() {
        return this.value;
    }

    @Override
    public void setNodeValue(String nodeValue) {
        this.value = nodeValue;
    }

    @Override
    public String getTextContent() throws DOMException {
        return value;
    }

    @Override
    public void setTextContent(String textContent) throws DOMException {
        this.value = textContent;
    }

    @Override
    void addStringValue(StringBuilder builder) {
        builder.append(value);
    }

}
