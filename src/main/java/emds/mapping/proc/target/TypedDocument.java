/*
 * Implements a DOM Document whose only child is one typed root element, built from a root element
 * definition, alongside a namespace context used for prefix and URI lookups. The element and
 * attribute factories resolve names through the root's qualifiedName and then build typed nodes
 * owned by this document. Tag-name searches delegate to the root's recursive collection. Many
 * optional Document features return null or false or do nothing, and importing always throws. The
 * no-argument constructor leaves root and namespaces null, so lookups, searches and cloning fail
 * until both are set, as cloneNode does on its new copy.
 */
package emds.mapping.proc.target;

import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

public class TypedDocument extends TypedXmlNode implements Document {
    /**
     * The document's single child: getFirstChild, getLastChild and getChildNodes all return this
     * same element.
     */
    private TypedElementNode root;
    private BasicNamespaceContext namespaces;

    public TypedDocument() {
        super(null, null);
    }

    public TypedDocument(RootElementDef rootDef, BasicNamespaceContext namespaces) {
        super(null, null);
        // The root is created with this document as its owner, so nodes it creates later belong to
        // the same document.
        this.root = new TypedElementNode(this, rootDef);
        this.namespaces = namespaces;
    }

    @Override
    public String toString() {
        // Guards the no-argument constructor case, where no root exists yet.
        if (root == null)
            return super.toString();
        return "TypedDocument<" + root.getTagName() + ">";
    }

    @Override
    public short getNodeType() {
        return DOCUMENT_NODE;
    }

    @Override
    public String getNodeName() {
        return "#document";
    }

    @Override
    public TypedElementNode getDocumentElement() {
        return root;
    }

    @Override
    public TypedDocument cloneNode(boolean deep) {
        // The copy starts empty and has its fields filled directly, since the two-argument
        // constructor would build a root that is then replaced.
        TypedDocument result = new TypedDocument();
        result.namespaces = namespaces.clone();
        XMLElementDef rootDef = root.getDef();
        // The cast holds only because every root assigned here was built from a RootElementDef.
        TypedElementNode newRoot = new TypedElementNode(result, (RootElementDef) rootDef);
        // A shallow clone keeps an empty root of the same definition; only a deep clone copies the
        // original root's content.
        if (deep)
            newRoot.copyContentFrom(root);
        result.root = newRoot;
        return result;
    }

    public BasicNamespaceContext getNamespaces() {
        return namespaces;
    }

    public void setNamespace(String prefix, String namespaceURI) {
        // An empty prefix binds the default namespace: setNamespace("", uri) changes the default,
        // while setNamespace("p", uri) adds a prefixed binding.
        if ("".equals(prefix))
            namespaces.setDefaultNamespace(namespaceURI);
        else
            namespaces.addNamespace(prefix, namespaceURI);
    }

    @Override
    public String lookupPrefix(String namespaceURI) {
        return namespaces.getRealPrefix(namespaceURI);
    }

    @Override
    public boolean isDefaultNamespace(String namespaceURI) {
        // A null argument throws a NullPointerException, because equals is called on it.
        return namespaceURI.equals(namespaces.getDefaultNamespace());
    }

    @Override
    public String lookupNamespaceURI(String prefix) {
        // A null prefix is looked up as the default namespace, the empty prefix.
        if (prefix == null)
            prefix = "";
        String namespace = namespaces.getNamespaceURI(prefix);
        // An empty URI from the context, its way of reporting no binding, becomes the null that
        // DOM callers expect.
        if (namespace.length() == 0)
            return null;
        else
            return namespace;
    }

    @Override
    public Node importNode(Node source, boolean deep) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "could not import node " + source.getNodeName());
    }

    @Override
    void addStringValue(StringBuilder builder) {
        root.addStringValue(builder);
    }

    @Override
    public NodeList getChildNodes() {
        // Builds a new one-element list on each call, so later changes to the list do not touch
        // the document.
        SimpleNodeList result = new SimpleNodeList();
        result.add(root);
        return result;
    }

    @Override
    public Node getFirstChild() {
        return root;
    }

    @Override
    public Node getLastChild() {
        return root;
    }

    @Override
    public NodeList getElementsByTagName(String tagname) {
        // The plain tag name is first resolved to a namespace and local part through the root, so
        // both lookups run the same namespace-aware search.
        QName qname = root.qualifiedName(tagname);
        return getElementsByTagNameNS(qname.getNamespaceURI(), qname.getLocalPart());
    }

    @Override
    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        List<Node> nodes = new ArrayList<>();
        // The search starts at the root element and not at the document node, which has no other
        // children.
        root.addElementsWithTagName(nodes, namespaceURI, localName);
        return new SimpleNodeList(nodes);
    }

    @Override
    public Element getElementById(String elementId) {
        // no attribute is treated as an ID, so nothing is found
        return null;
    }

    @Override
    public TypedAttrNode createAttribute(String name) throws DOMException {
        QName qname = root.qualifiedName(name);
        return new TypedAttrNode(this, qname);
    }

    @Override
    public TypedAttrNode createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
        QName qname = root.qualifiedName(namespaceURI, qualifiedName);
        return new TypedAttrNode(this, qname);
    }

    @Override
    public TypedElementNode createElement(String name) throws DOMException {
        QName qname = root.qualifiedName(name);
        return new TypedElementNode(this, qname);
    }

    @Override
    public TypedElementNode createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
        QName qname = root.qualifiedName(namespaceURI, qualifiedName);
        return new TypedElementNode(this, qname);
    }

    @Override
    public TextNode createTextNode(String data) {
        return new TextNode(this, null, data);
    }

    @Override
    public CDATASection createCDATASection(String data) throws DOMException {
        return new CDataNode(this, null, data);
    }

    /**
     * Unsupported node kinds come back as null, not as an exception, so callers must check the
     * result.
     */
    @Override
    public Comment createComment(String data) {
        return null;
    }

    @Override
    public DocumentFragment createDocumentFragment() {
        return null;
    }

    @Override
    public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException {
        return null;
    }

    @Override
    public EntityReference createEntityReference(String name) throws DOMException {
        return null;
    }

    @Override
    public String getInputEncoding() {
        return null;
    }

    @Override
    public String getXmlEncoding() {
        return null;
    }

    @Override
    public boolean getXmlStandalone() {
        return false;
    }

    @Override
    public DocumentType getDoctype() {
        return null;
    }

    @Override
    public DOMImplementation getImplementation() {
        return null;
    }

    @Override
    public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
    }

    @Override
    public String getXmlVersion() {
        // The version is fixed, and setXmlVersion ignores its argument.
        return "1.0";
    }

    @Override
    public void setXmlVersion(String xmlVersion) throws DOMException {
    }

    @Override
    public boolean getStrictErrorChecking() {
        return false;
    }

    @Override
    public void setStrictErrorChecking(boolean strictErrorChecking) {
    }

    @Override
    public String getDocumentURI() {
        return null;
    }

    @Override
    public void setDocumentURI(String documentURI) {
    }

    @Override
    public Node adoptNode(Node source) throws DOMException {
        // Document and doctype nodes are rejected first, before any other check runs.
        if (source.getNodeType() == DOCUMENT_NODE || source.getNodeType() == DOCUMENT_TYPE_NODE)
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "could not adopt node of type " + source.getNodeName());
        // Typed nodes cannot be moved between documents. Any other foreign node returns null,
        // which DOM defines as a failed adoption.
        if (source instanceof TypedXmlNode)
            throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "could not adopt node");
        else
            return null;        // source is not adopted
    }

    @Override
    public DOMConfiguration getDomConfig() {
        return null;
    }

    @Override
    public void normalizeDocument() {
    }

    @Override
    public Node renameNode(Node n, String namespaceURI, String qualifiedName) throws DOMException {
        return null;
    }


}
