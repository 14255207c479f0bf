package emds.epi.impl.util;

import emds.util.Dom2StaxSerializer;

import java.io.IOException;
import java.io.Writer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;

/**
 * Writes a DOM document as XML text to a writer, with an optional DOCTYPE and processing instruction,
 * through {@link Dom2StaxSerializer}.
 */
public class DomSerializer
{
    private boolean insertNewlines = false;
    private boolean useDefaultNamespace = false;
    private String dtd;
    private String pi;

    /**
     * @param insertNewlines whether line feeds and indentation are inserted for readability
     */
    public void setInsertNewlines(boolean insertNewlines)
    {
        this.insertNewlines = insertNewlines;
    }

    /**
     * @param useDefaultNamespace whether element prefixes are dropped and the elements written with default
     *            namespace declarations
     */
    public void setUseDefaultNamespace(boolean useDefaultNamespace)
    {
        this.useDefaultNamespace = useDefaultNamespace;
    }

    /**
     * @param dtd the content of the DOCTYPE declaration, <code>null</code> for none
     */
    public void setDTD(String dtd)
    {
        this.dtd = dtd;
    }

    /**
     * @param pi the text of a processing instruction written after the declarations, <code>null</code> for none
     */
    public void setPI(String pi)
    {
        this.pi = pi;
    }

    /**
     * Writes the document. The writer is flushed, not closed.
     * 
     * @param writer the target; it must encode with <code>encoding</code>
     * @param document the document
     * @param xmlVersion the XML version written in the declaration
     * @param encoding the encoding written in the declaration
     * @throws IOException if the document cannot be written
     */
    public void writeDocument(Writer writer, Document document, String xmlVersion, String encoding) throws IOException
    {
        try
        {
            // the JDK's writer: it accepts the line feed written after the end of the document
            XMLStreamWriter streamWriter = XMLOutputFactory.newDefaultFactory().createXMLStreamWriter(writer);
            Dom2StaxSerializer serializer = new Dom2StaxSerializer(streamWriter, encoding);
            serializer.setInsertNewlines(insertNewlines);
            serializer.setUseDefaultNamespace(useDefaultNamespace);
            serializer.setDTD(dtd);
            serializer.setPI(pi);
            serializer.output(document, xmlVersion);
        }
        catch (XMLStreamException e)
        {
            throw new IOException("failed to write xml document: " + e.getMessage(), e);
        }
        writer.flush();
    }
}
