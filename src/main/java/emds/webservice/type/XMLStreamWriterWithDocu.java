package emds.webservice.type;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * XMLStreamWriter wrapper that supports injection of schema annotations.
 * <p/>
 * Documentation set via setCurrentDocumentation is written as an
 * xs:annotation/xs:documentation element before the next start element
 * or end element call.
 * <p/>
 * All other calls are forwarded to the wrapped writer given in the constructor.
 */
public class XMLStreamWriterWithDocu implements XMLStreamWriter {

    /**
     * Receives all output, including the injected xs:annotation elements.
     */
    private XMLStreamWriter inner;

    /**
     * Pending text for the next start or end element call. Null or empty means nothing is written.
     */
    private String currentDocumentation;

    public XMLStreamWriterWithDocu(XMLStreamWriter inner) {
        this.inner = inner;
    }

    /**
     * Replaces any pending text that has not been written yet, so only the last value set before a
     * start or end element call is emitted.
     */
    public void setCurrentDocumentation(String currentDocumentation) {
        this.currentDocumentation = currentDocumentation;
    }

    /**
     * Inject schema documentation for the next written element.
     *
     * @param writer The writer to decorate, if not decorated yet.
     * @param documentation The documentation text to inject.
     * @return The decorated writer, or the given writer if there is no documentation.
     */
    public static XMLStreamWriter injectSchemaDocumentation(
            XMLStreamWriter writer, String documentation) {

        // If there is no valid documentation, don't add the decorator.
        if(documentation == null || documentation.length() == 0) {
            // Null or empty text leaves the writer as it is, whether or not it is already
            // decorated.
            return writer;
        }

        // If the writer is not yet decorated, decorate it.
        if(writer instanceof XMLStreamWriterWithDocu == false) {
            // An existing decorator is reused so that wrappers never nest. Nested decorators would
            // each hold their own pending text.
            writer = new XMLStreamWriterWithDocu(writer);
        }

        // Set the schema documentation for the decorator.
        ((XMLStreamWriterWithDocu)writer).setCurrentDocumentation(
                documentation);

        return writer;
    }

    // Called before every start element and end element call.
    public void emitDescription() throws XMLStreamException {
        // The annotation is written inside the element that is currently open, ahead of the next
        // child or before its close. The namespace-URI form of writeStartElement relies on a
        // prefix being bound for the schema namespace, unless the inner writer repairs namespaces.
        if(currentDocumentation != null && currentDocumentation.length() > 0) {
            inner.writeStartElement("http://www.w3.org/2001/XMLSchema", "annotation");
            inner.writeStartElement("http://www.w3.org/2001/XMLSchema", "documentation");
            inner.writeCharacters(currentDocumentation);
            inner.writeEndElement();
            inner.writeEndElement();
        }
        // Cleared even when nothing was written, so a text applies to exactly one start or end
        // element call.
        currentDocumentation = null;
    }

    /** Forwards to inner writer and handles documentation. */
    public void writeStartElement(String localName) 
            throws XMLStreamException {
        // Pending text is emitted before the new element opens, so it belongs to the parent, ahead
        // of this element.
        emitDescription();
        inner.writeStartElement(localName);
    }

    /** Forwards to inner writer and handles documentation. */
    public void writeStartElement(String namespaceURI, String localName) 
            throws XMLStreamException {
        emitDescription();
        inner.writeStartElement(namespaceURI, localName);
    }

    /** Forwards to inner writer and handles documentation. */
    public void writeStartElement(String prefix, String localName, String namespaceURI) 
            throws XMLStreamException {
        emitDescription();
        inner.writeStartElement(prefix, localName, namespaceURI);
    }

    /** Forwards to inner writer. */
    public void writeEmptyElement(String namespaceURI, String localName)
            throws XMLStreamException {
        // Empty elements do not emit pending text. It stays pending until the next start or end
        // element call.
        inner.writeEmptyElement(namespaceURI, localName);
    }

    /** Forwards to inner writer. */
    public void writeEmptyElement(String prefix, String localName,
            String namespaceURI) throws XMLStreamException {
        inner.writeEmptyElement(prefix, localName, namespaceURI);
    }

    /** Forwards to inner writer. */
    public void writeEmptyElement(String localName)
            throws XMLStreamException {
        inner.writeEmptyElement(localName);
    }

    /** Forwards to inner writer and handles documentation. */
    public void writeEndElement() throws XMLStreamException {
        // Pending text becomes the last child of the element being closed.
        emitDescription();
        inner.writeEndElement();
    }

    /** Forwards to inner writer. */
    public void writeEndDocument() throws XMLStreamException {
        // Pending text is not written here.
        inner.writeEndDocument();
    }

    /** Forwards to inner writer. */
    public void close() throws XMLStreamException {
        inner.close();
    }

    /** Forwards to inner writer. */
    public void flush() throws XMLStreamException {
        inner.flush();
    }

    /** Forwards to inner writer. */
    public void writeAttribute(String localName, String value) 
            throws XMLStreamException {
        inner.writeAttribute(localName, value);
    }

    /** Forwards to inner writer. */
    public void writeAttribute(String prefix, String namespaceURI, 
            String localName, String value) throws XMLStreamException {
        inner.writeAttribute(prefix, namespaceURI, localName, value);
    }

    /** Forwards to inner writer. */
    public void writeAttribute(String namespaceURI, String localName,
            String value) throws XMLStreamException {
        inner.writeAttribute(namespaceURI, localName, value);
    }

    /** Forwards to inner writer. */
    public void writeNamespace(String prefix, String namespaceURI) 
            throws XMLStreamException {
        inner.writeNamespace(prefix, namespaceURI);
    }

    /** Forwards to inner writer. */
    public void writeDefaultNamespace(String namespaceURI) 
            throws XMLStreamException {
        inner.writeDefaultNamespace(namespaceURI);
    }

    /** Forwards to inner writer. */
    public void writeComment(String data) throws XMLStreamException {
        inner.writeComment(data);
    }

    /** Forwards to inner writer. */
    public void writeProcessingInstruction(String target) 
            throws XMLStreamException {
        inner.writeProcessingInstruction(target);
    }

    /** Forwards to inner writer. */
    public void writeProcessingInstruction(String target, 
            String data) throws XMLStreamException {
        inner.writeProcessingInstruction(target, data);
    }

    /** Forwards to inner writer. */
    public void writeCData(String data) throws XMLStreamException {
        inner.writeCData(data);
    }

    /** Forwards to inner writer. */
    public void writeDTD(String dtd) throws XMLStreamException {
        inner.writeDTD(dtd);
    }

    /** Forwards to inner writer. */
    public void writeEntityRef(String name) throws XMLStreamException {
        inner.writeEntityRef(name);
    }

    /** Forwards to inner writer. */
    public void writeStartDocument() throws XMLStreamException {
        inner.writeStartDocument();
    }

    /** Forwards to inner writer. */
    public void writeStartDocument(String version) 
            throws XMLStreamException {
        inner.writeStartDocument(version);
    }

    /** Forwards to inner writer. */
    public void writeStartDocument(String encoding, String version) 
        throws XMLStreamException {
        inner.writeStartDocument(encoding, version);
    }

    /** Forwards to inner writer. */
    public void writeCharacters(String text) throws XMLStreamException {
        inner.writeCharacters(text);
    }

    /** Forwards to inner writer. */
    public void writeCharacters(char[] text, int start, int len) 
            throws XMLStreamException {
        inner.writeCharacters(text, start, len);
    }

    /** Forwards to inner writer. */
    public String getPrefix(String uri) throws XMLStreamException {
        return inner.getPrefix(uri);
    }

    /** Forwards to inner writer. */
    public void setPrefix(String prefix, String uri) 
            throws XMLStreamException {
        inner.setPrefix(prefix, uri);
    }

    /** Forwards to inner writer. */
    public void setDefaultNamespace(String uri) 
            throws XMLStreamException {
        inner.setDefaultNamespace(uri);
    }

    /** Forwards to inner writer. */
    public void setNamespaceContext(NamespaceContext context) 
            throws XMLStreamException {
        inner.setNamespaceContext(context);
    }

    /** Forwards to inner writer. */
    public NamespaceContext getNamespaceContext() {
        return inner.getNamespaceContext();
    }

    /** Forwards to inner writer. */
    public Object getProperty(String name) throws IllegalArgumentException {
        return inner.getProperty(name);
    }
}
