package emds.epi.decl.server.documentation;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * A documentation resource held in memory: a {@link ResourceHandler} that collects what is written
 * to it, so that the resource can be returned to a webservice client.
 */
public class ResourceData implements ResourceHandler, Serializable
{
    private static final long serialVersionUID = 1L;

    /** MIME type of the resource */
    private String contentType;

    /** length of the resource in bytes */
    private int contentLength;

    /** file name of the resource */
    private String filename;

    /** the content of the resource */
    private byte[] data;

    /**
     * Creates an empty resource (also needed by the webservice marshalling).
     */
    public ResourceData()
    {
    }

    public String getContentType()
    {
        return contentType;
    }

    @Override
    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public int getContentLength()
    {
        return contentLength;
    }

    @Override
    public void setContentLength(int contentLength)
    {
        this.contentLength = contentLength;
    }

    public String getFilename()
    {
        return filename;
    }

    @Override
    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    public byte[] getData()
    {
        return data;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }

    /**
     * Returns a stream that replaces the content of this resource: what is written becomes the
     * content (and its length the content length) on each flush and on close.
     *
     * @return the stream to write the resource to
     */
    @Override
    public OutputStream getOutputStream()
    {
        return new ByteArrayOutputStream()
        {
            @Override
            public void flush()
            {
                store(toByteArray());
            }

            @Override
            public void close()
            {
                store(toByteArray());
            }
        };
    }

    private void store(byte[] content)
    {
        this.data = content;
        this.contentLength = content.length;
    }
}
