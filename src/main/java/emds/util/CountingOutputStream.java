package emds.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * output stream used to compute a length in messages
 */
public class CountingOutputStream extends OutputStream
{
    /**
     * Bytes are discarded; only their number is kept.
     */
    long counter = 0;


    /**
     * Get the amount of bytes being copied to the output stream.
     * 
     * @return Counter.
     */
    public long getCounter()
    {
        return counter;
    }


    @Override
    public void write(int b) throws IOException
    {
        counter++;
    }


    @Override
    public void write(byte[] b) throws IOException
    {
        counter += b.length;
    }


    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        // Adds len as given; the array is not read.
        counter += len;
    }
}
