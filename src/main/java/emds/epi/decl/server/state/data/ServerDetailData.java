/*
 * Serializable holder for one downloadable file of server details: content type, file name,
 * declared size and the raw bytes. It is filled either through the four-argument constructor or
 * through setters.
 */
package emds.epi.decl.server.state.data;

import java.io.Serializable;

/**
 * A file with the server's details (configuration, logs, system information): content type, file name, size and content.
 */
public class ServerDetailData implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String contentType;
    private String fileName;
    /**
     * Set separately from data; nothing here keeps it equal to data.length.
     */
    private int size;
    private byte[] data;

    public ServerDetailData()
    {
    }

    /**
     * Stores the array reference as passed, without copying it.
     */
    public ServerDetailData(String contentType, String fileName, int size, byte[] data)
    {
        this.contentType = contentType;
        this.fileName = fileName;
        this.size = size;
        this.data = data;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public int getSize()
    {
        return size;
    }

    public void setSize(int size)
    {
        this.size = size;
    }

    /**
     * Returns the stored array itself, so changes to it show in this bean.
     */
    public byte[] getData()
    {
        return data;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }
}
