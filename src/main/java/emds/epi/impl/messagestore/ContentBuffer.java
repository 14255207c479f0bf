package emds.epi.impl.messagestore;

import emds.util.FileBackedMemoryOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The bytes of a message's content: in memory, or for mass data in memory up to a limit and above it
 * in a temporary file.
 */
final class ContentBuffer
{
    private final ByteArrayOutputStream memory;

    private final FileBackedMemoryOutputStream fileBacked;

    ContentBuffer(int memoryLimit, File tempDir)
    {
        if (memoryLimit == Integer.MAX_VALUE)
        {
            memory = new ByteArrayOutputStream();
            fileBacked = null;
        }
        else
        {
            memory = null;
            fileBacked = new FileBackedMemoryOutputStream(memoryLimit, tempDir);
        }
    }

    OutputStream getOutputStream()
    {
        return memory != null ? memory : fileBacked;
    }

    InputStream getInputStream() throws IOException
    {
        return memory != null ? new ByteArrayInputStream(memory.toByteArray()) : fileBacked.getInputStream();
    }

    long length()
    {
        return memory != null ? memory.size() : fileBacked.getCount();
    }

    void release()
    {
        if (fileBacked != null)
        {
            fileBacked.release();
        }
    }
}
