package emds.epi.impl.adapter.database.interpreter;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.type.BasicNamespaceContext;
import emds.util.LocalizedStringRepository;

import java.util.Date;
import java.util.Map;
import java.util.Stack;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Target implementation of a basic message constructor. This implementation
 * generates a W3C dom model in memory below a temporary root element.
 * <p>
 * Use this contructor implementation only for objects which
 * do not exceed the memory limits.
 *
 */
public class SimpleMessageConstructor implements MessageConstructor {

    /**
     * Counter for generated namespace prefixes; it is never reset, even when setNamespaceContext
     * replaces the context.
     */
    private Document document;
    private int nsCnt;
    private BasicNamespaceContext namespaceContext;


    /**
     * The bottom entry is always the temporary root. The top entry is the element that receives
     * new children, attributes and text.
     */
    private Stack<Element> elementStack = new Stack<Element>();

    /**
     * Define the name of the message builder.
     */
    public static final String BUILDER_NAME = "MessageConstructor.Memory.XML";

    /**
     * Set the namespaces map for the document. This map is used to define
     * all namespace declaration
     * of the message.
     * @param namespaces current namespace container
     */
    public void setNamespaceContext(BasicNamespaceContext namespaces) {
        this.namespaceContext = namespaces;
    }

    /**
     * Create an instance of the message constructor with an empty
     * document and a temporary root element.
     */
    public SimpleMessageConstructor() throws TechnicalException {
        document = XMLHelper.getDocumentBuilder().newDocument();
        namespaceContext = new BasicNamespaceContext();

        // Every generated element sits below this placeholder, so getRootElement returns it rather
        // than the first element created.
        Element elemRoot = document.createElement("temporarydata");
        document.appendChild(elemRoot);
        elementStack.push(elemRoot);

    }


    public void initializeMessageBuilder(BaseMessageFactory messageFactory, String messageIdentfifier, javax.xml.namespace.QName msgType, java.util.Map<String, String> props, QualityOfService qos, java.util.Date date)
            throws emds.epi.decl.exceptions.EpiBaseException {
    }

    /**
     * Close the current element 
     */
    public void closeElement() {
        // There is no guard against extra calls. Popping past the temporary root empties the
        // stack, and the next peek throws EmptyStackException.
        elementStack.pop();
    }


    private String getPrefixedName(String namespaceURI, String localName) {

        // A URI that is already registered keeps its prefix. An unknown URI gets the next
        // generated one, so the first is "ns1", then "ns2", and so on.
        String prefix = namespaceContext.getPrefix(namespaceURI);

        if (prefix == null) {
            prefix = "ns" + (++nsCnt);
            namespaceContext.put(prefix, namespaceURI);
        }
        return prefix + ':' + localName;
    }


    private Element intCreateElement(QName qname, boolean bPushToStack) {

        String namespaceURI = qname.getNamespaceURI();
        Element element;

        // QName reports no namespace as "", so such elements are created without a namespace or
        // prefix.
        if ("".equals(namespaceURI)) {
            element = document.createElement(qname.getLocalPart());
        } else {
            String prefixedName = getPrefixedName(namespaceURI, qname.getLocalPart());
            element = document.createElementNS(namespaceURI, prefixedName);
        }
        // The element is attached to the current top before any push. A simple element is
        // therefore a child but does not change where later nodes go.
        elementStack.peek().appendChild(element);

        if (bPushToStack) {
            elementStack.push(element);
        }

        return element;

    }

    public String getBuilderName() {
        return BUILDER_NAME;
    }

    /**
     * Return the root element of the document
     */
    public Element getRootElement() {
        return document.getDocumentElement();
    }


    private void addTextNode(Element element, Object contentValue) {

        // A null value adds no text node, so the element stays empty instead of holding the text
        // "null".
        if (contentValue == null) {
            return;
        }
        String strValue = contentValue.toString();
        element.appendChild(document.createTextNode(strValue));
    }

    /**
     * Add a value to the document node
     *
     * @param contentValue Value of the node
     */
    public void addContent(Object contentValue) {
        addTextNode(elementStack.peek(), contentValue);
    }

    /**
     * Add simple content element.
     *
     * @param qname XML name for the element
     * @param contentValue Text value for the element
     */
    public void addSimpleElement(QName qname, Object contentValue) {

        Element element = intCreateElement(qname, false);
        addTextNode(element, contentValue);

    }

    /**
     * Create a new XML element <br>
     * All subelements and attributes created after this method call will go into
     * this element. Use the method <code>closeElement</code> to return back to layer
     *
     * @param qname element name
     * @param keyName not used by this implementation
     */
    public void createElement(QName qname, String keyName) {

        intCreateElement(qname, true);

    }

    /**
     * Set the attribute value of the last created element.
     * @param attributeName name of the attribute
     * @param contentValue value of the attribute
     */
    public void setAttribute(String attributeName, Object contentValue) throws EpiBaseException {

        // A null value leaves the attribute out entirely.
        if (contentValue == null) {
            return;
        }
        elementStack.peek().setAttribute(attributeName, contentValue.toString());
    }

    public void setAttribute(QName attributeName, Object contentValue) throws EpiBaseException {
        if (contentValue == null) {
            return;
        }

        String namespaceURI = attributeName.getNamespaceURI();
        // An empty namespace URI gives a plain attribute. Any other URI gets a prefix from the
        // shared namespace context.
        if ("".equals(namespaceURI)) {
            elementStack.peek().setAttribute(attributeName.getLocalPart(), contentValue.toString());
        } else {
            String prefixedName = getPrefixedName(namespaceURI, attributeName.getLocalPart());
            elementStack.peek().setAttributeNS(attributeName.getNamespaceURI(), prefixedName, contentValue.toString());
        }
    }

    /**
     * Message types are not supported; this always throws TechnicalException.
     */
    public void setMessageType(QName messageType) throws EpiBaseException {
		throw new TechnicalException(LocalizedStringRepository.get("exception.method_not_supported"),false);
	}


    /**
     * Return the current model element
     */
    public Element getCurrentElement() {
        return elementStack.peek();
    }

    /**
     * Not supported, always returns null
     */
    public Message getMessage() throws EpiBaseException {
        return null;
    }


    /**
     * Release the document
     */
    public void close() throws EpiBaseException {
        // After this, any call that creates nodes fails with NullPointerException.
        document = null;
    }


}
