/*
 * Contract for a thread-like reader: set the stream, start, call finish to wait, then query the
 * error state and the result.
 */
package emds.util.process;

import java.io.InputStream;

public interface AsyncStreamReader<T> {

    public void setInputStream(InputStream in);

    public void start();

    public void finish() throws InterruptedException;

    public boolean hasError();

    public Exception getLastError();

    public T getResult();

}
