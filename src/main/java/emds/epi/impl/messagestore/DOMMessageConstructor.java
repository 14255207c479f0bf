/*
 * Builds a DOM document lazily: the first call that needs a parent creates the document and a root
 * element named by the message type. A stack of open elements decides where new nodes go.
 * createElement pushes, closeElement pops, and text, attributes and simple elements are added to
 * the top of the stack, or to the root when the stack is empty. Namespaced names get a prefix from
 * the shared namespace context, which gains an entry when a URI has none yet. getMessage makes
 * sure the document exists before the base class wraps it in a MemoryMessage.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.ExtendedMessageConstructor;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.type.BasicNamespaceContext;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Constructs a structured message element by element into a DOM document whose root element is named
 * by the message type. Creating an element of that name first opens the root element itself; every
 * other element goes below the element open last (the root if none is open).
 */
public class DOMMessageConstructor extends AbstractMemoryMessageBuilder implements ExtendedMessageConstructor
{
    public static final String BUILDER_NAME = "MessageConstructor.Memory.DOM";

    private Document document;

    /**
     * The top is the parent for new nodes; the root itself may be on the stack when the message
     * type was opened explicitly.
     */
    private final Deque<Element> openElements = new ArrayDeque<Element>();

    private BasicNamespaceContext namespaces = new BasicNamespaceContext();

    /**
     * Set by every writing call and by getMessage; once set, a later element named like the
     * message type is created as a child instead of reopening the root.
     */
    private boolean modified;

    @Override
    public String getBuilderName()
    {
        return BUILDER_NAME;
    }

    @Override
    public void setNamespaceContext(BasicNamespaceContext ctx)
    {
        // A null context falls back to an empty one, so prefixedName never works on null.
        namespaces = ctx == null ? new BasicNamespaceContext() : ctx;
    }

    private Element current()
    {
        // Created on first use so that all writes share one root; the document is not reset
        // afterwards.
        if (document == null)
        {
            document = XMLHelper.getDocumentBuilder().newDocument();
            document.appendChild(newElement(messageType));
        }
        Element open = openElements.peek();
        return open != null ? open : document.getDocumentElement();
    }

    private String prefixedName(QName name)
    {
        String uri = name.getNamespaceURI();
        String prefix = namespaces.getPrefix(uri);
        if (prefix == null)
        {
            // A URI with no prefix yet takes the name's own prefix if it has one, otherwise a new
            // one from the context, and is recorded so later names with the same URI reuse that
            // prefix.
            prefix = name.getPrefix().isEmpty() ? namespaces.newPrefix() : namespaces.addNamespace(name.getPrefix(), uri);
            namespaces.put(prefix, uri);
        }
        // Example: prefix ns1 and local part Order give ns1:Order; an empty prefix leaves just
        // Order.
        return prefix.isEmpty() ? name.getLocalPart() : prefix + ":" + name.getLocalPart();
    }

    private Element newElement(QName name)
    {
        // Names without a namespace are created with a null namespace and so carry no prefix.
        if (XMLConstants.NULL_NS_URI.equals(name.getNamespaceURI()))
        {
            return document.createElementNS(null, name.getLocalPart());
        }
        return document.createElementNS(name.getNamespaceURI(), prefixedName(name));
    }

    @Override
    public void createElement(QName elementName, String id) throws EpiBaseException
    {
        Element parent = current();
        // Example: createElement(messageType) as the very first call opens the existing root
        // instead of nesting a second element of that name, and its matching closeElement pops the
        // root.
        if (!modified && openElements.isEmpty() && elementName.equals(messageType))
        {
            modified = true;
            openElements.push(parent);
            return;
        }
        modified = true;
        openElements.push((Element) parent.appendChild(newElement(elementName)));
    }

    @Override
    public void closeElement() throws EpiBaseException
    {
        if (openElements.isEmpty())
        {
            // Unbalanced closes fail here with a message naming the message id, instead of the
            // NoSuchElementException that pop on an empty deque would throw.
            throw new TechnicalException("no element is open in message " + messageIdentifier, false);
        }
        openElements.pop();
    }

    @Override
    public void addContent(Object value) throws EpiBaseException
    {
        Element element = current();
        modified = true;
        // A null value still marks the constructor modified but adds no text node.
        if (value != null)
        {
            element.appendChild(document.createTextNode(value.toString()));
        }
    }

    @Override
    public void addCDATASection(String content) throws EpiBaseException
    {
        Element element = current();
        modified = true;
        if (content != null)
        {
            element.appendChild(document.createCDATASection(content));
        }
    }

    @Override
    public void setAttribute(String attributeName, Object value) throws EpiBaseException
    {
        Element element = current();
        modified = true;
        if (value != null)
        {
            // Plain string names are set as attributes without a namespace.
            element.setAttributeNS(null, attributeName, value.toString());
        }
    }

    @Override
    public void setAttribute(QName attributeName, Object value) throws EpiBaseException
    {
        Element element = current();
        modified = true;
        if (value == null)
        {
            return;
        }
        if (XMLConstants.NULL_NS_URI.equals(attributeName.getNamespaceURI()))
        {
            element.setAttributeNS(null, attributeName.getLocalPart(), value.toString());
        }
        else
        {
            // Namespaced attributes get a prefixed name, which may add a prefix to the context.
            element.setAttributeNS(attributeName.getNamespaceURI(), prefixedName(attributeName), value.toString());
        }
    }

    @Override
    public void addSimpleElement(QName elementName, Object value) throws EpiBaseException
    {
        Element parent = current();
        modified = true;
        Element element = (Element) parent.appendChild(newElement(elementName));
        if (value != null)
        {
            element.appendChild(document.createTextNode(value.toString()));
        }
    }

    @Override
    protected boolean hasContent()
    {
        return modified;
    }

    @Override
    public MemoryMessage getMessage() throws EpiBaseException
    {
        // current() ensures the document and root exist, so a constructor that was never written
        // to still yields a message with an empty root; setting modified makes hasContent report
        // content.
        current();
        modified = true;
        return (MemoryMessage) super.getMessage();
    }

    @Override
    protected MemoryMessage buildMessage()
    {
        // The message is structured with content type text/xml, holds this constructor's document
        // itself and has no content buffer; the mass-data flag comes from the factory.
        return new MemoryMessage(messageIdentifier, messageType, properties, qualityOfService, creationDate,
            factory.isMassData(), true, "text/xml", document, null);
    }
}
