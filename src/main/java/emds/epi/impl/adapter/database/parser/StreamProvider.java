package emds.epi.impl.adapter.database.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Character source of the statement parsers: reads the characters of a stream or a reader.
 */
public class StreamProvider implements Provider
{
    private final Reader reader;

    /**
     * Reads the stream as UTF-8.
     */
    public StreamProvider(InputStream stream)
    {
        this(stream, StandardCharsets.UTF_8);
    }

    public StreamProvider(InputStream stream, Charset charset)
    {
        this(new InputStreamReader(stream, charset));
    }

    public StreamProvider(Reader reader)
    {
        this.reader = reader;
    }

    @Override
    public int read(char[] buffer, int offset, int len) throws IOException
    {
        return reader.read(buffer, offset, len);
    }

    @Override
    public void close() throws IOException
    {
        reader.close();
    }
}
