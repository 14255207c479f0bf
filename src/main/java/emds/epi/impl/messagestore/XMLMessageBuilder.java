/*
 * Takes the content of an XML message either as a DOM tree or as a byte stream. It stores that
 * content as a document, or, for a mass data stream, as raw bytes in a factory buffer. Each build
 * call replaces what an earlier one stored, so the last call decides the content.
 * setIgnoreTrailingText must be called before a stream build to affect it. buildMessage marks the
 * message as structured with type "text/xml".
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Builds a structured message from a DOM document or an XML stream. Comments and processing
 * instructions are not taken over. For mass data a stream is kept as bytes (checked to be well-formed)
 * and parsed when the content is read.
 */
public class XMLMessageBuilder extends AbstractMemoryMessageBuilder implements MessageDOMBuilder, MessageStreamBuilder
{
    public static final String BUILDER_NAME = "MessageBuilder.Memory.XML";

    private boolean ignoreTrailingText;

    private Document document;

    private ContentBuffer content;

    @Override
    public String getBuilderName()
    {
        return BUILDER_NAME;
    }

    @Override
    public void setIgnoreTrailingText(boolean ignoreText)
    {
        this.ignoreTrailingText = ignoreText;
    }

    @Override
    public void buildMessageFromDOMResult(DOMResult domResult) throws EpiBaseException
    {
        Node node = domResult.getNode();
        // A full document is used as it is; any other node, such as an element, is deep-copied
        // into a fresh document as its root.
        if (node instanceof Document)
        {
            buildMessageContentFromDOMSource((Document) node);
            return;
        }
        Document payload = XMLHelper.getDocumentBuilder().newDocument();
        payload.appendChild(payload.importNode(node, true));
        buildMessageContentFromDOMSource(payload);
    }

    @Override
    public void buildMessageContentFromDOMSource(Document payload) throws EpiBaseException
    {
        if (payload == null || payload.getDocumentElement() == null)
        {
            throw new TechnicalException("the document for message " + messageIdentifier + " has no root element", false);
        }
        // Only the root element is imported into a new document. Document-level comments and
        // instructions are therefore dropped, and the stripping below leaves the caller's document
        // unchanged.
        Document copy = XMLHelper.getDocumentBuilder().newDocument();
        copy.appendChild(copy.importNode(payload.getDocumentElement(), true));
        StaxDocumentBuilder.removeCommentsAndInstructions(copy.getDocumentElement());
        document = copy;
        // Clearing the buffer makes this document the content even after an earlier stream build.
        content = null;
    }

    @Override
    public void buildMessageContentFromXMLStream(InputStream xmlMessage) throws EpiBaseException
    {
        // Outside mass data the stream is parsed straight into the document.
        if (!factory.isMassData())
        {
            document = StaxDocumentBuilder.parse(xmlMessage, ignoreTrailingText);
            content = null;
            return;
        }
        ContentBuffer buffer = factory.newContentBuffer();
        InputStream check = null;
        try
        {
            OutputStream out = buffer.getOutputStream();
            StreamHelper.copyToStream(xmlMessage, out);
            out.close();
            check = buffer.getInputStream();
            // The parsed result is discarded, since this only checks that the stream is
            // well-formed. A bad stream therefore fails here rather than when the content is first
            // read.
            StaxDocumentBuilder.parse(check, ignoreTrailingText);
        }
        catch (IOException e)
        {
            // On failure the buffer is released so its bytes are not kept. I/O errors are wrapped,
            // while parse errors are passed on as they are.
            buffer.release();
            throw new TechnicalException(e, true);
        }
        catch (TechnicalException e)
        {
            ResourceHelper.close(check);
            buffer.release();
            throw e;
        }
        finally
        {
            ResourceHelper.close(check);
        }
        // On success the bytes replace any earlier document.
        document = null;
        content = buffer;
    }

    @Override
    protected boolean hasContent()
    {
        return document != null || content != null;
    }

    @Override
    protected MemoryMessage buildMessage()
    {
        return new MemoryMessage(messageIdentifier, messageType, properties, qualityOfService, creationDate,
            factory.isMassData(), true, "text/xml", document, content);
    }
}
