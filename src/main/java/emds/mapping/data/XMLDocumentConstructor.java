/*
 * Builds an in-memory XMLDocument from the mapping's calls and writes it as a UTF-8 XML file
 * through StAX. A stack of open elements holds the insertion point: createElement on an empty
 * stack makes the root, and later calls add children to the element on top until closeElement pops
 * it. Both getMessage and close call write, which writes at most once and only when an output file
 * is set and a root exists. writeNode walks the tree recursively, handing each child a copy of the
 * prefix bindings in force, so an element declares only namespaces its ancestors have not already
 * bound.
 */
package emds.mapping.data;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.mapping.type.BasicNamespaceContext;
import emds.util.OrchestraFactoryLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Message constructor that builds an in-memory {@link XMLDocument} and writes it as XML file.
 */
public class XMLDocumentConstructor implements MessageConstructor
{
    /** name of this builder */
    public static final String BUILDER_NAME = "MessageConstructor.XMLDocument";

    private static final Logger logger = Logger.getLogger("emds.mapping");

    /**
     * Replaced by setMessageType, and by the first createElement when its name differs from the
     * current root name.
     */
    private XMLDocument document;
    /**
     * The head of the deque is the current element; push, peek and pop all work at the head.
     */
    private final Deque<XMLNode> openElements = new ArrayDeque<XMLNode>();
    /**
     * Set by the first createElement and never reset; afterwards setMessageType fails and a second
     * root is refused.
     */
    private boolean rootCreated;
    /**
     * Keeps getMessage followed by close from writing the file twice.
     */
    private boolean written;
    private File outputFile;
    private BasicNamespaceContext namespaces;


    public XMLDocumentConstructor(QName rootElementName)
    {
        this.document = new XMLDocument(rootElementName);
    }


    /**
     * @param file the file the document is written to by {@link #getMessage()} or {@link #close()}
     */
    public void setOutputFile(File file)
    {
        this.outputFile = file;
    }


    /**
     * @return the document built so far
     */
    public XMLDocument getDocument()
    {
        return document;
    }


    @Override
    public void initializeMessageBuilder(BaseMessageFactory factory, String scenarioIdentifier, QName messageType,
        Map<String, String> props, QualityOfService qos, Date creationDate) throws EpiBaseException
    {
        // A null message type keeps the root name given to the constructor.
        if (messageType != null)
        {
            setMessageType(messageType);
        }
    }


    @Override
    public String getBuilderName()
    {
        return BUILDER_NAME;
    }


    /**
     * Renames the root element; only allowed before any content was created.
     */
    @Override
    public void setMessageType(QName type) throws EpiBaseException
    {
        if (rootCreated)
        {
            throw new TechnicalException("the message type can not change after content was created", false);
        }
        // Dropping the whole document is harmless here, because no content exists yet.
        document = new XMLDocument(type);
    }


    @Override
    public void setNamespaceContext(BasicNamespaceContext ctx)
    {
        this.namespaces = ctx;
    }


    private XMLNode current() throws EpiBaseException
    {
        XMLNode node = openElements.peek();
        // The stack is empty before the root is opened and again after the root is closed.
        if (node == null)
        {
            throw new TechnicalException("no element is open", false);
        }
        return node;
    }


    /**
     * Opens an element: the first one is the root element of the document, the others are children of the
     * element open last.
     */
    @Override
    public void createElement(QName elementName, String id) throws EpiBaseException
    {
        if (openElements.isEmpty())
        {
            // An empty stack with rootCreated set means the root was already closed.
            if (rootCreated)
            {
                throw new TechnicalException("the document has a root element already: " + elementName, false);
            }
            rootCreated = true;
            XMLNode root = document.getRoot();
            // The root may differ from the name set earlier; a fresh document is then built for
            // the new name.
            if (!elementName.equals(root.getName()))
            {
                document = new XMLDocument(elementName);
                root = document.getRoot();
            }
            openElements.push(root);
            return;
        }
        // The new child becomes the current element, so later content and attributes go to it
        // until closeElement.
        XMLNode child = document.build(elementName);
        current().addChild(child);
        openElements.push(child);
    }


    @Override
    public void addContent(Object value) throws EpiBaseException
    {
        // Null values are ignored: no text is appended, and setAttribute likewise sets no
        // attribute.
        if (value != null)
        {
            current().appendText(toText(value));
        }
    }


    @Override
    public void setAttribute(String attributeName, Object value) throws EpiBaseException
    {
        // A QName built from a plain string has no namespace, so the attribute is written without
        // a prefix.
        setAttribute(new QName(attributeName), value);
    }


    @Override
    public void setAttribute(QName attributeName, Object value) throws EpiBaseException
    {
        if (value != null)
        {
            current().setAttribute(attributeName, toText(value));
        }
    }


    @Override
    public void closeElement() throws EpiBaseException
    {
        // Checking first turns a pop on an empty stack into a TechnicalException rather than a
        // NoSuchElementException.
        current();
        openElements.pop();
    }


    @Override
    public void addSimpleElement(QName elementName, Object value) throws EpiBaseException
    {
        // The element is attached but not pushed, so the current element stays the same.
        XMLNode child = document.build(elementName);
        if (value != null)
        {
            child.appendText(toText(value));
        }
        current().addChild(child);
    }


    private static String toText(Object value)
    {
        if (value instanceof BigDecimal)
        {
            // toPlainString avoids exponent notation: new BigDecimal("1E+3") is written as 1000,
            // not 1E+3.
            return ((BigDecimal)value).toPlainString();
        }
        return value.toString();
    }


    /**
     * Writes the document to the output file. This constructor creates no message object.
     *
     * @return null
     */
    @Override
    public Message getMessage() throws EpiBaseException
    {
        write();
        return null;
    }


    /**
     * Writes the document to the output file if that was not done yet.
     */
    @Override
    public void close() throws EpiBaseException
    {
        write();
        openElements.clear();
    }


    private void write() throws EpiBaseException
    {
        // Returns without error when nothing can or needs to be written.
        if (written || outputFile == null || !rootCreated)
        {
            return;
        }
        // Missing parent directories are created first; FileOutputStream would otherwise fail.
        File dir = outputFile.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs())
        {
            throw new TechnicalException("could not create directory " + dir, false);
        }
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile)))
        {
            XMLStreamWriter writer = OrchestraFactoryLoader.newXMLOutputFactory().createXMLStreamWriter(out, "UTF-8");
            writer.writeStartDocument("UTF-8", "1.0");
            writeNode(writer, document.getRoot(), new HashMap<String, String>());
            writer.writeEndDocument();
            writer.close();
            // Set only after a complete write, so after a failure the next getMessage or close
            // tries again.
            written = true;
            logger.fine("wrote document " + document.getName() + " to " + outputFile);
        }
        catch (IOException | XMLStreamException e)
        {
            throw new TechnicalException(e, false);
        }
    }


    private void writeNode(XMLStreamWriter writer, XMLNode node, Map<String, String> declared)
        throws XMLStreamException
    {
        // Each element works on its own copy, so bindings made here reach its descendants but not
        // its siblings.
        Map<String, String> scope = new HashMap<String, String>(declared);
        QName name = node.getName();
        String elementPrefix = prefixFor(name, scope, false);
        writer.writeStartElement(elementPrefix, name.getLocalPart(), name.getNamespaceURI());
        Map<String, String> newDeclarations = new HashMap<String, String>();
        // The element's namespace is bound before the attributes, so attributes in the same
        // namespace can reuse its prefix.
        declare(name, elementPrefix, scope, declared, newDeclarations);
        Map<QName, String> prefixedAttributes = new HashMap<QName, String>();
        for (QName attrName : node.getAttributes().keySet())
        {
            // Attributes without a namespace need no prefix and no declaration.
            if (attrName.getNamespaceURI().length() > 0)
            {
                String prefix = prefixFor(attrName, scope, true);
                declare(attrName, prefix, scope, declared, newDeclarations);
                prefixedAttributes.put(attrName, prefix);
            }
        }
        // Declarations go out right after the start tag and before any attribute, text or child.
        for (Map.Entry<String, String> decl : newDeclarations.entrySet())
        {
            if (decl.getKey().length() == 0)
            {
                writer.writeDefaultNamespace(decl.getValue());
            }
            else
            {
                writer.writeNamespace(decl.getKey(), decl.getValue());
            }
        }
        for (Map.Entry<QName, String> attr : node.getAttributes().entrySet())
        {
            QName attrName = attr.getKey();
            if (attrName.getNamespaceURI().length() == 0)
            {
                writer.writeAttribute(attrName.getLocalPart(), attr.getValue());
            }
            else
            {
                // The prefix chosen during the first pass is reused so that it matches the
                // declaration just written.
                writer.writeAttribute(prefixedAttributes.get(attrName), attrName.getNamespaceURI(),
                    attrName.getLocalPart(), attr.getValue());
            }
        }
        String text = node.getText();
        if (text.length() > 0)
        {
            writer.writeCharacters(text);
        }
        NodeIterator children = node.getChildren();
        try
        {
            while (children.hasNext())
            {
                // Children receive this element's scope, including the declarations made here.
                writeNode(writer, (XMLNode)children.next(), scope);
            }
            children.close();
        }
        catch (XMLStreamException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new XMLStreamException(e);
        }
        writer.writeEndElement();
    }


    /**
     * The prefix of a name: its own, the one declared in the namespace context, or a generated one.
     * Attributes in a namespace always need a prefix.
     */
    private String prefixFor(QName name, Map<String, String> scope, boolean attribute)
    {
        String uri = name.getNamespaceURI();
        if (uri.length() == 0)
        {
            return XMLConstants.DEFAULT_NS_PREFIX;
        }
        // The order is the name's own prefix, then the namespace context, then a generated one.
        String prefix = name.getPrefix();
        if ((prefix == null || prefix.length() == 0) && namespaces != null)
        {
            prefix = namespaces.getPrefix(uri);
        }
        // An attribute with an empty prefix would land in no namespace, so it needs a real prefix
        // like a null one does.
        if (prefix == null || (attribute && prefix.length() == 0))
        {
            // Reuses any non-empty prefix already bound to this URI before inventing a new one.
            for (String declared : scope.keySet())
            {
                if (uri.equals(scope.get(declared)) && declared.length() > 0)
                {
                    return declared;
                }
            }
            // Counting starts at the scope size and skips taken names; with scope {"":"urn:a",
            // "ns3":"urn:b"} the count starts at 2, ns3 is taken, and ns4 is returned.
            int count = scope.size();
            do
            {
                prefix = "ns" + (++count);
            }
            while (scope.containsKey(prefix));
        }
        return prefix;
    }


    private static void declare(QName name, String prefix, Map<String, String> scope, Map<String, String> inherited,
        Map<String, String> newDeclarations)
    {
        String uri = name.getNamespaceURI();
        if (uri.length() == 0)
        {
            // An element without a namespace under a default namespace needs xmlns="" to leave
            // that namespace.
            if (scope.containsKey("") && scope.get("").length() > 0)
            {
                scope.put("", "");
                newDeclarations.put("", "");
            }
            return;
        }
        // A declaration is needed only when the prefix is not yet bound to this URI, as a new
        // binding or as a rebinding.
        if (!uri.equals(scope.get(prefix)))
        {
            scope.put(prefix, uri);
            newDeclarations.put(prefix, uri);
        }
    }
}
