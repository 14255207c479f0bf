/*
 * Writes indented XML through a StAX XMLStreamWriter and keeps one root namespace context that
 * both the writer and the QName-to-prefixed-name conversions use. Every startElement overload goes
 * through newElement, which raises depth and writes a newline plus one indent unit per level
 * before the start tag; endElement closes the tag and lowers depth again. Each startElement must
 * be matched by one endElement, or depth and indentation drift. The atStart flag decides whether
 * an end tag stays on its start tag's line or goes on its own indented line.
 */
package emds.util;

import emds.mapping.type.BasicNamespaceContext;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Wrapper for XMLStreamWriter
 */
public class XMLEncoder {

    /**
     * All output goes through this writer; the class only adds newlines, indentation and name
     * resolution on top of it.
     */
    protected XMLStreamWriter writer;
    /**
     * Source of the prefixes used when QNames are turned into prefixed text for attributes,
     * attribute values and character content.
     */
    protected BasicNamespaceContext rootNamespaceContext;
    /**
     * False in both constructors and never changed here; it is protected, so only subclasses can
     * switch startElement to always pass a namespace URI.
     */
    protected boolean qualifyElements;

    /**
     * Fixed line feed, independent of the platform's line separator.
     */
    protected final String newline = "\n";

    private String ident = "  ";
    private int depth = 0;

    /**
     * True right after a start tag. It is cleared only by endElement, so text and attributes
     * written after a start tag keep the end tag on the same line.
     */
    private boolean atStart = false;

    public XMLEncoder(XMLStreamWriter writer) throws XMLStreamException {
        this.writer = writer;
        rootNamespaceContext = new BasicNamespaceContext();
        writer.setNamespaceContext(rootNamespaceContext);
        qualifyElements = false;
        
    }

    /**
     * A count of zero gives an empty indent, so no indentation is written. A negative count makes
     * the StringBuilder constructor throw.
     */
    public final void setIdentSize(int count) {
        StringBuilder builder = new StringBuilder(count);
        for(int i=0;i<count;i++) {
            builder.append(' ');
        }
        ident = builder.toString();
    }

    /**
     * The binding goes into both the root context and the writer, so prefixed names produced here
     * match what the writer itself uses. setPrefix only binds the prefix; declarations are emitted
     * by writeRootNamespaceContext.
     */
    final public void setNamespace(String prefix, String namespace) throws XMLStreamException {
        rootNamespaceContext.put(prefix, namespace);
        writer.setPrefix(prefix, namespace);
    }

    final public void setDefaultNamespace(String namespace) throws XMLStreamException {
        rootNamespaceContext.setDefaultNamespace(namespace);
        writer.setDefaultNamespace(namespace);
    }

    /**
     * When context is null, neither the field nor the writer's namespace context is set, and
     * rootNamespaceContext stays null.
     */
    public XMLEncoder(XMLStreamWriter writer,BasicNamespaceContext context) throws XMLStreamException {
        this.writer = writer;
        qualifyElements = false;

        if (context!=null) {
            rootNamespaceContext = context;
            writer.setNamespaceContext(context);
        }
    }


   /**
     * write all namespaces declared in rootContext
     * @throws XMLStreamException
     *
     */
    public void writeRootNamespaceContext() throws XMLStreamException {
        // Declarations are written at the writer's current position, so this belongs right after
        // the root start tag and before any child is started.
        rootNamespaceContext.serialize(writer);
    }

    public void newline() throws XMLStreamException {
        writer.writeCharacters(newline);
    }

    /**
     * start a new element: newline and indentation for the next depth
     * @throws XMLStreamException
     */
    private void newElement() throws XMLStreamException {
        // Depth rises before the indent is written, so the first element started gets one indent
        // unit. Example: start a, then b: a sits at 1 unit and b at 2; end b stays on b's line,
        // and end a goes on a new line at 1 unit, lined up with its start tag.
        depth++;
        newline();
        for(int i=0;i<depth;i++) {
            writer.writeCharacters(ident);
        }
        atStart = true;
    }

     public void endElement() throws XMLStreamException {
        // Only an end tag that follows a child's end tag gets its own line. The indent uses the
        // depth before the decrement, so it matches the start tag.
        if (!atStart) {
            newline();
            for(int i=0;i<depth;i++) {
                writer.writeCharacters(ident);
            }
        }
        writer.writeEndElement();
        depth--;
        atStart = false;
    }


    public void writeNamespaces(BasicNamespaceContext filterNamespaces) throws XMLStreamException {
        filterNamespaces.serialize(writer);
    }

    public void writeAttribute(String localName, String value) throws XMLStreamException {
        writer.writeAttribute(localName, value);
    }

    public void writeAttribute(QName name, String value) throws XMLStreamException {
        // The prefixed text becomes the attribute's plain name, so the writer does no namespace
        // handling of its own for it.
        String localName = rootNamespaceContext.getPrefixedName(name);
        writer.writeAttribute(localName, value);
    }

    public void writeAttribute(String localName, int iVal) throws XMLStreamException {
        writer.writeAttribute(localName, Integer.toString(iVal));
    }

    public void writeAttribute(String localName, boolean value) throws XMLStreamException {
        writer.writeAttribute(localName, value ? "true" : "false");
    }

    public void writeAttribute(String localAttrName, QName value) throws XMLStreamException {
        // Used for attributes whose value is itself a qualified name. The value text is whatever
        // getPrefixedName returns for it.
        String prefixedName = rootNamespaceContext.getPrefixedName(value);
        writer.writeAttribute(localAttrName, prefixedName);
    }

    public void writeName(QName name) throws XMLStreamException {
        String prefixedName = rootNamespaceContext.getPrefixedName(name);
        writer.writeCharacters(prefixedName);
    }

    public void writeTextContent(String value) throws XMLStreamException {
        writer.writeCharacters(value);
    }


    public void startElement(String localName, String namespaceURI) throws XMLStreamException {
        // A null or empty URI falls through to the no-namespace overload.
        if (namespaceURI!=null && !namespaceURI.equals("")) {
            newElement();
            NamespaceContext context = writer.getNamespaceContext();
            String defaultNamespace = context.getNamespaceURI("");
            // A URI equal to the writer's current default namespace needs no prefix, so an
            // unqualified tag is written unless qualification is forced.
            if (!qualifyElements && namespaceURI.equals(defaultNamespace)) {
                writer.writeStartElement(localName);
            } else {
                writer.writeStartElement(namespaceURI, localName);
            }
        } else {
            startElement(localName);
        }
    }

    public void startElement(String localName) throws XMLStreamException {
    	newElement();
        if (qualifyElements) {
            // When qualification is forced, elements with no namespace are put into the root
            // context's default namespace instead.
            String defaultURI = rootNamespaceContext.getDefaultNamespace();
            writer.writeStartElement(defaultURI, localName);
        } else {
            writer.writeStartElement(localName);
        }
    }

    public void startElement(QName name) throws XMLStreamException {
        String localName = name.getLocalPart();
        String namespaceURI = name.getNamespaceURI();
        startElement(localName, namespaceURI);
    }
}
