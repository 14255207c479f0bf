package emds.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * An idempotent InputStream close operation/method.
 * 
 */
public class IdempotentClosingStream extends FilterInputStream {

    boolean isOpen = true;
    
    public IdempotentClosingStream(InputStream decorated)
    {
        super(decorated);
    }
    
    /**
     * Closing the content stream, only the first call closes the decorated stream.
     */
    public void close() throws IOException
    {
        if (isOpen) {
            super.close();
        }
        // The flag is cleared only after super.close returns, so if closing throws, the next call
        // tries again.
        isOpen = false;
    }

}
