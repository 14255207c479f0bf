package emds.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream filter that drops a byte order mark at the start of the written data: the UTF-8 BOM
 * (EF BB BF) and the UTF-16 BOMs (FE FF, FF FE). All other bytes are passed through unchanged.
 */
public class SkipBOMOutputStream extends FilterOutputStream
{
    private static final byte[][] BOMS = {
        { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF },
        { (byte) 0xFE, (byte) 0xFF },
        { (byte) 0xFF, (byte) 0xFE } };

    /** the leading bytes held back while they may still be a BOM */
    private final byte[] pending = new byte[3];
    private int pendingCount = 0;

    /** true once the start of the data is known to be or not to be a BOM */
    private boolean decided = false;

    /**
     * Creates the filter.
     *
     * @param out the stream the data is written to
     */
    public SkipBOMOutputStream(OutputStream out)
    {
        super(out);
    }

    @Override
    public void write(int b) throws IOException
    {
        if (decided)
        {
            out.write(b);
            return;
        }
        pending[pendingCount++] = (byte) b;
        decide();
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException
    {
        if (offset < 0 || length < 0 || offset + length > data.length)
        {
            throw new IndexOutOfBoundsException();
        }
        int pos = offset;
        int end = offset + length;
        while (!decided && pos < end)
        {
            pending[pendingCount++] = data[pos++];
            decide();
        }
        if (pos < end)
        {
            out.write(data, pos, end - pos);
        }
    }

    /**
     * Checks the held back bytes: drops them if they form a BOM, writes them if they cannot start one.
     */
    private void decide() throws IOException
    {
        boolean prefix = false;
        for (byte[] bom : BOMS)
        {
            if (startsWith(bom))
            {
                if (pendingCount == bom.length)
                {
                    // complete BOM: drop it
                    pendingCount = 0;
                    decided = true;
                    return;
                }
                prefix = true;
            }
        }
        if (!prefix)
        {
            releasePending();
        }
    }

    private boolean startsWith(byte[] bom)
    {
        if (pendingCount > bom.length)
        {
            return false;
        }
        for (int i = 0; i < pendingCount; i++)
        {
            if (pending[i] != bom[i])
            {
                return false;
            }
        }
        return true;
    }

    private void releasePending() throws IOException
    {
        decided = true;
        if (pendingCount > 0)
        {
            out.write(pending, 0, pendingCount);
            pendingCount = 0;
        }
    }

    @Override
    public void close() throws IOException
    {
        if (!decided)
        {
            // an incomplete BOM prefix is data
            releasePending();
        }
        super.close();
    }
}
