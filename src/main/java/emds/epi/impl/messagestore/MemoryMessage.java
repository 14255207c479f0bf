/*
 * Holds one message's metadata and its content, either a DOM document or a ContentBuffer, and
 * hands out views on it through getContent. Structured reads go through readDocument. It returns
 * the held document, or parses the buffer: with the deferred-parsing deserializer when a
 * descriptor is set, keeping the result, otherwise with StaxDocumentBuilder. Binary reads get the
 * buffer through readContent. release drops both buffer and document, after which these reads
 * fail, and a Cleaner releases the buffer once the message becomes unreachable. RemoteExport
 * writes the content to a stream for another node.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.DelayeMessageParsingDescriptor;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.RemoteContent;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredNodeDom;
import emds.mapping.data.StructuredValue;
import emds.epi.impl.adapter.comon.MessageSerializerFactoryImpl;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Cleaner;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * A message of the memory message store. Structured content (a DOM document, or for mass data the XML
 * bytes parsed on each request) is read as {@link DOMRepresentation} or {@link StructuredValue}, binary
 * content as {@link StreamRepresentation}; other representations are not offered (null). Content whose parsing
 * was deferred is parsed by the deserializer of its {@link DelayeMessageParsingDescriptor} when it is first read.
 */
public class MemoryMessage implements Message
{
    private static final long serialVersionUID = 1L;

    /**
     * One Cleaner, with its own thread, shared by all messages of this class.
     */
    private static final Cleaner CLEANER = Cleaner.create();

    private final String messageId;

    private final QName messageType;

    /**
     * Built from the given map together with the message id and type.
     */
    private final MessagePropertiesImpl properties;

    private final QualityOfService qualityOfService;

    private final Date createDate;

    private final boolean massData;

    private final boolean structured;

    private final String contentType;

    /**
     * Null for buffered content until a deferred parse stores its result, and null again after
     * release.
     */
    private Document document;

    private ContentBuffer content;

    /**
     * Set only by the deferred-parsing constructor; when non-null, readDocument parses with the
     * descriptor's deserializer.
     */
    private DelayeMessageParsingDescriptor parsing;

    MemoryMessage(String messageId, QName messageType, Map<String, String> props, QualityOfService qos, Date createDate,
        boolean massData, boolean structured, String contentType, Document document, ContentBuffer content)
    {
        this.messageId = messageId;
        this.messageType = messageType;
        this.properties = new MessagePropertiesImpl(messageId, messageType, props);
        this.qualityOfService = qos;
        this.createDate = createDate;
        this.massData = massData;
        this.structured = structured;
        this.contentType = contentType;
        this.document = document;
        this.content = content;
        if (content != null)
        {
            // The action captures only the buffer, so it does not keep this message reachable; it
            // releases the buffer once the message is no longer reachable.
            CLEANER.register(this, content::release);
        }
    }

    MemoryMessage(String messageId, QName messageType, Map<String, String> props, QualityOfService qos, Date createDate,
        boolean massData, String contentType, ContentBuffer content, DelayeMessageParsingDescriptor parsing)
    {
        // Deferred content is structured and starts without a document; the descriptor is assigned
        // after delegating because the other constructor has no parameter for it.
        this(messageId, messageType, props, qos, createDate, massData, true, contentType, null, content);
        this.parsing = parsing;
    }

    @Override
    public String getMessageID()
    {
        return messageId;
    }

    @Override
    public QName getMessageType()
    {
        return messageType;
    }

    @Override
    public MessageProperties getProperties()
    {
        return properties;
    }

    @Override
    public QualityOfService getQualityOfService()
    {
        return qualityOfService;
    }

    Date getCreateDate()
    {
        return createDate;
    }

    @Override
    public boolean isBinary()
    {
        return !structured;
    }

    @Override
    public boolean isStructured()
    {
        return structured;
    }

    @Override
    public boolean isMassData()
    {
        return massData;
    }

    /**
     * The messages of the memory store have no persistent form; they stay available while referenced.
     */
    @Override
    public Message makePersistent()
    {
        return this;
    }

    /**
     * Frees the content (the temporary file of mass data).
     */
    synchronized void release()
    {
        if (content != null)
        {
            content.release();
        }
        content = null;
        // Dropping the document as well makes later structured reads fail instead of returning
        // content of a released message.
        document = null;
    }

    private synchronized Document readDocument() throws EpiBaseException
    {
        // A held document is returned as is, so all callers share the same instance.
        if (document != null)
        {
            return document;
        }
        if (content == null)
        {
            throw new TechnicalException("the content of message " + messageId + " was released", false);
        }
        InputStream in = null;
        try
        {
            in = content.getInputStream();
            if (parsing != null)
            {
                // The owning scenario's deserializer builds a message from the stream with a copy
                // of the properties; only its DOM document is kept, so later reads skip parsing.
                document = MessageSerializerFactoryImpl.getInstance().createMessageDeSerializer(parsing.getOwnerScenario(),
                    parsing.getConfiguration(), false).createMessageFromStream(in,
                    new HashMap<String, String>(properties.getUnmodifieableMap()), false)
                    .getContent(DOMRepresentation.class).getDocument();
                return document;
            }
            // This result is not stored in document, so each call parses again and returns a
            // separate document.
            return StaxDocumentBuilder.parse(in, true);
        }
        catch (IOException e)
        {
            throw new TechnicalException(e, false);
        }
        finally
        {
            // The stream is closed after both successful and failed parses.
            ResourceHelper.close(in);
        }
    }

    private synchronized ContentBuffer readContent() throws EpiBaseException
    {
        if (content == null)
        {
            throw new TechnicalException("the content of message " + messageId + " was released", false);
        }
        return content;
    }

    @Override
    public <T> T getContent(Class<T> representation) throws EpiBaseException
    {
        // Representations are matched by class identity; any class not matched below gets null.
        if (structured && representation == DOMRepresentation.class)
        {
            return representation.cast(new DomContent(readDocument()));
        }
        // DomContent implements both structured views, so a StructuredValue request gets the same
        // kind of object as a DOM request.
        if (structured && representation == StructuredValue.class)
        {
            return representation.cast(new DomContent(readDocument()));
        }
        if (!structured && representation == StreamRepresentation.class)
        {
            return representation.cast(new StreamContent(readContent()));
        }
        // Remote export is offered for structured and binary messages alike.
        if (representation == RemoteContent.class)
        {
            return representation.cast(new RemoteExport());
        }
        return null;
    }

    /** The content for another node: structured content as XML in UTF-8, binary content as it is. */
    private final class RemoteExport implements RemoteContent
    {
        @Override
        public String getRepresentationName()
        {
            return "REMOTE";
        }

        @Override
        public void prepareExport(MessageProperties props)
        {
        }

        @Override
        public void exportTo(OutputStream bos) throws IOException
        {
            try
            {
                // Messages built from a DOM document have no buffer and are serialized; buffered
                // messages, structured or binary, are copied byte for byte, so deferred content
                // goes out unparsed.
                if (structured && content == null)
                {
                    XMLHelper.writeNode(bos, readDocument(), "UTF-8", true);
                }
                else
                {
                    InputStream in = readContent().getInputStream();
                    try
                    {
                        StreamHelper.copyToStream(in, bos);
                    }
                    finally
                    {
                        ResourceHelper.close(in);
                    }
                }
            }
            catch (EpiBaseException | TransformerException e)
            {
                // Wrapped because exportTo may throw only IOException.
                throw new IOException(e);
            }
        }

        @Override
        public void close()
        {
        }
    }

    /** DOM and structured view on a document. */
    private static final class DomContent implements DOMRepresentation, StructuredValue
    {
        private Document document;

        DomContent(Document document)
        {
            this.document = document;
        }

        @Override
        public String getRepresentationName()
        {
            return "DOM";
        }

        @Override
        public Document getDocument()
        {
            return document;
        }

        @Override
        public Document getDocumentClone()
        {
            // A deep clone lets callers change a copy, while getDocument returns the document
            // shared with the message.
            return (Document) document.cloneNode(true);
        }

        @Override
        public StructuredNode getRoot()
        {
            return new StructuredNodeDom(document.getDocumentElement());
        }

        @Override
        public void close()
        {
            // Closing drops only this view's reference; the message keeps its document.
            document = null;
        }
    }

    /** Stream view on binary content. */
    private final class StreamContent implements StreamRepresentation
    {
        /**
         * Captured when the view is made; later calls use it directly without checking whether the
         * message was released.
         */
        private final ContentBuffer buffer;

        StreamContent(ContentBuffer buffer)
        {
            this.buffer = buffer;
        }

        @Override
        public String getRepresentationName()
        {
            return "STREAM";
        }

        @Override
        public String getContentType()
        {
            return contentType;
        }

        @Override
        public long getContentLength()
        {
            return buffer.length();
        }

        @Override
        public InputStream getStream() throws EpiBaseException
        {
            try
            {
                return buffer.getInputStream();
            }
            catch (IOException e)
            {
                throw new TechnicalException(e, false);
            }
        }

        @Override
        public void writeTo(OutputStream os) throws EpiBaseException
        {
            // Each call opens a new stream on the buffer, closed in finally once copied.
            InputStream in = getStream();
            try
            {
                StreamHelper.copyToStream(in, os);
            }
            catch (IOException e)
            {
                throw new TechnicalException(e, true);
            }
            finally
            {
                ResourceHelper.close(in);
            }
        }

        @Override
        public String getEncoding()
        {
            return properties.get(MessageProperties.PROP_CONTENT_TEXT_CHARSET);
        }

        @Override
        public void close()
        {
        }
    }
}
