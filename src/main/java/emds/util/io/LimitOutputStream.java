/*
 * Wraps another stream and counts every byte passed to it, refusing to write once the running
 * total would exceed a fixed limit.
 */
package emds.util.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Filtering OutputStream that keeps track of the bytes that have been written into the stream
 * and reacts to a configurable length.
 */
public class LimitOutputStream extends FilterOutputStream {
    private long sizeWritten = 0L;
    private long limit;

    public LimitOutputStream(long limit, OutputStream out) {
        super(out);
        this.limit = limit;
    }

    public boolean isMessageSizeOverLimit() {
        return sizeWritten > limit;
    }

    private void checkLimit() throws IOException {
        if (sizeWritten > limit)
            throw new IOException("Message size has reached limit of " + limit + " Bytes. Aborting serialization.");
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // The count is raised before the check, so the chunk that crosses the limit is not written
        // but still counts: with limit 10, writing 11 bytes throws and isMessageSizeOverLimit then
        // returns true.
        sizeWritten += len;
        checkLimit();
        out.write(b, off, len);
    }

    @Override
    public void write(byte[] b) throws IOException {
        sizeWritten += b.length;
        checkLimit();
        out.write(b);
    }

    @Override
    public void write(int b) throws IOException {
        sizeWritten++;
        checkLimit();
        super.write(b);
    }
}
