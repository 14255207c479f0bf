/*
 * Reads content that arrives as a stream into a buffer from the factory. For a structured message
 * outside mass data, importFrom parses that buffer into a DOM document; otherwise it keeps the
 * buffer. hasContent reports whether either one is set, and buildMessage passes both to the memory
 * message.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.RemoteMessageBuilder;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;

/**
 * Builds a message from the content another node exported (see {@link MemoryMessage}'s RemoteContent):
 * structured if the property "isStructured" is "true", else binary with the property "Content-Type".
 */
public class RemoteMessageBuilderImpl extends AbstractMemoryMessageBuilder implements RemoteMessageBuilder
{
    public static final String BUILDER_NAME = "MessageBuilder.Memory.Remote";

    private Document document;

    private ContentBuffer content;

    private boolean structured;

    @Override
    public String getBuilderName()
    {
        return BUILDER_NAME;
    }

    @Override
    public void importFrom(InputStream in) throws IOException
    {
        // The flag is read from the properties when importFrom runs, so the properties must hold
        // it before this call.
        structured = "true".equals(properties.get("isStructured"));
        ContentBuffer buffer = factory.newContentBuffer();
        OutputStream out = buffer.getOutputStream();
        StreamHelper.copyToStream(in, out);
        // The buffer is read back only after its output stream has been closed.
        out.close();
        // Mass data stays in the buffer even when it is structured, so it is never held as a DOM
        // tree.
        if (structured && !factory.isMassData())
        {
            InputStream xml = buffer.getInputStream();
            try
            {
                document = StaxDocumentBuilder.parse(xml, false);
            }
            catch (EpiBaseException e)
            {
                throw new IOException(e);
            }
            finally
            {
                xml.close();
                // Once the bytes are parsed they are no longer needed, so the buffer is released
                // whether parsing succeeded or not. A parse error reaches the caller as an
                // IOException.
                buffer.release();
            }
            return;
        }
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
        // Structured content is labelled "text/xml"; binary content takes its type from the
        // "Content-Type" property, which may be null.
        return new MemoryMessage(messageIdentifier, messageType, properties, qualityOfService, creationDate,
            factory.isMassData(), structured, structured ? "text/xml" : properties.get("Content-Type"), document, content);
    }
}
