package emds.util;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Input stream filter that removes the document type declaration (<code>&lt;!DOCTYPE ...&gt;</code>) from
 * the prolog of an XML document, so that the parser neither loads nor validates against a DTD.
 * The removed declaration is kept and can be read with {@link #getParsedDTDInfo()}.
 * <p>
 * Only the prolog (everything before the root element) is examined; the XML declaration, comments,
 * processing instructions and white space are passed through. The declaration is recognised in
 * ASCII compatible encodings (e.g. UTF-8, ISO-8859-x).
 */
public class SkipDoctype extends FilterInputStream
{
    private static final byte[] DOCTYPE = "<!DOCTYPE".getBytes(StandardCharsets.US_ASCII);

    /** the prolog without the document type declaration, served before the rest of the stream */
    private byte[] head;
    private int headPos;

    /** the text between "&lt;!DOCTYPE" and the closing "&gt;", trimmed */
    private String dtdInfo;

    /** one byte read ahead while scanning the prolog, -2 if none */
    private int lookahead = -2;

    /**
     * Creates the filter.
     *
     * @param in the XML document stream
     */
    public SkipDoctype(InputStream in)
    {
        super(in);
    }

    /**
     * Returns the removed document type declaration: the text between <code>&lt;!DOCTYPE</code> and the
     * closing <code>&gt;</code>, trimmed (e.g. <code>html PUBLIC "-//W3C//DTD XHTML 1.0//EN" "xhtml1.dtd"</code>).
     * The stream must have been read first.
     *
     * @return the declaration, or <code>null</code> if the document has none (or was not read yet)
     */
    public String getParsedDTDInfo()
    {
        return dtdInfo;
    }

    @Override
    public int read() throws IOException
    {
        ensureProlog();
        if (headPos < head.length)
        {
            return head[headPos++] & 0xFF;
        }
        return in.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        if (offset < 0 || length < 0 || offset + length > buffer.length)
        {
            throw new IndexOutOfBoundsException();
        }
        if (length == 0)
        {
            return 0;
        }
        ensureProlog();
        if (headPos < head.length)
        {
            int count = Math.min(length, head.length - headPos);
            System.arraycopy(head, headPos, buffer, offset, count);
            headPos += count;
            return count;
        }
        return in.read(buffer, offset, length);
    }

    @Override
    public long skip(long n) throws IOException
    {
        if (n <= 0)
        {
            return 0;
        }
        ensureProlog();
        if (headPos < head.length)
        {
            int count = (int) Math.min(n, head.length - headPos);
            headPos += count;
            return count;
        }
        return in.skip(n);
    }

    @Override
    public int available() throws IOException
    {
        if (head == null)
        {
            return 0;
        }
        return (head.length - headPos) + in.available();
    }

    @Override
    public boolean markSupported()
    {
        return false;
    }

    @Override
    public synchronized void mark(int readlimit)
    {
    }

    @Override
    public synchronized void reset() throws IOException
    {
        throw new IOException("mark/reset not supported");
    }

    /**
     * Reads the prolog on first use and removes the document type declaration from it.
     */
    private void ensureProlog() throws IOException
    {
        if (head != null)
        {
            return;
        }
        ByteArrayOutputStream prolog = new ByteArrayOutputStream(256);
        scanProlog(prolog);
        head = prolog.toByteArray();
        headPos = 0;
    }

    private int next() throws IOException
    {
        if (lookahead != -2)
        {
            int c = lookahead;
            lookahead = -2;
            return c;
        }
        return in.read();
    }

    private void scanProlog(ByteArrayOutputStream prolog) throws IOException
    {
        while (true)
        {
            int c = next();
            if (c < 0)
            {
                return;
            }
            if (c != '<')
            {
                prolog.write(c);
                if (!isPrologByte(c))
                {
                    // text before the root element: not a regular prolog, stop looking
                    return;
                }
                continue;
            }
            int c2 = next();
            if (c2 == '?')
            {
                prolog.write('<');
                prolog.write('?');
                copyUntil(prolog, "?>");
            }
            else if (c2 == '!')
            {
                byte[] start = readMarkupStart();
                if (startsWithDoctype(start))
                {
                    dtdInfo = readDoctype();
                }
                else
                {
                    prolog.write('<');
                    prolog.write('!');
                    prolog.write(start, 0, start.length);
                    if (start.length >= 2 && start[0] == '-' && start[1] == '-')
                    {
                        copyUntil(prolog, "-->");
                    }
                    else
                    {
                        return;
                    }
                }
            }
            else
            {
                // start of the root element: the prolog ends here
                prolog.write('<');
                if (c2 >= 0)
                {
                    prolog.write(c2);
                }
                return;
            }
        }
    }

    /** white space and the bytes of a UTF-8 BOM may stand between the parts of the prolog */
    private static boolean isPrologByte(int c)
    {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == 0xEF || c == 0xBB || c == 0xBF;
    }

    /** reads the up to 7 bytes after "&lt;!" that decide between a comment and a DOCTYPE */
    private byte[] readMarkupStart() throws IOException
    {
        ByteArrayOutputStream start = new ByteArrayOutputStream(8);
        int needed = DOCTYPE.length - 2;
        while (start.size() < needed)
        {
            int c = next();
            if (c < 0)
            {
                break;
            }
            start.write(c);
            int count = start.size();
            if (start.toByteArray()[0] == '-')
            {
                if (count >= 2)
                {
                    break;
                }
                continue;
            }
            if (c != DOCTYPE[count + 1])
            {
                break;
            }
        }
        return start.toByteArray();
    }

    private static boolean startsWithDoctype(byte[] start)
    {
        if (start.length != DOCTYPE.length - 2)
        {
            return false;
        }
        for (int i = 0; i < start.length; i++)
        {
            if (start[i] != DOCTYPE[i + 2])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the rest of a DOCTYPE declaration up to its closing '&gt;', honouring quoted literals,
     * the internal subset in brackets and comments inside it.
     *
     * @return the declaration text after the keyword, trimmed
     */
    private String readDoctype() throws IOException
    {
        ByteArrayOutputStream text = new ByteArrayOutputStream(128);
        int quote = 0;
        int subsetDepth = 0;
        while (true)
        {
            int c = next();
            if (c < 0)
            {
                break;
            }
            if (quote != 0)
            {
                if (c == quote)
                {
                    quote = 0;
                }
            }
            else if (c == '"' || c == '\'')
            {
                quote = c;
            }
            else if (c == '[')
            {
                subsetDepth++;
            }
            else if (c == ']')
            {
                if (subsetDepth > 0)
                {
                    subsetDepth--;
                }
            }
            else if (c == '>' && subsetDepth == 0)
            {
                break;
            }
            else if (c == '<' && subsetDepth > 0)
            {
                text.write(c);
                copySubsetComment(text);
                continue;
            }
            text.write(c);
        }
        return new String(text.toByteArray(), StandardCharsets.UTF_8).trim();
    }

    /**
     * After a '&lt;' inside the internal subset: copies a following comment completely, so that quotes
     * and brackets inside the comment are not interpreted.
     */
    private void copySubsetComment(ByteArrayOutputStream text) throws IOException
    {
        int c = next();
        if (c != '!')
        {
            lookahead = c;
            return;
        }
        text.write(c);
        int d1 = next();
        if (d1 != '-')
        {
            lookahead = d1;
            return;
        }
        text.write(d1);
        int d2 = next();
        if (d2 != '-')
        {
            lookahead = d2;
            return;
        }
        text.write(d2);
        copyUntil(text, "-->");
    }

    /** copies bytes up to and including the given end marker */
    private void copyUntil(ByteArrayOutputStream target, String endMarker) throws IOException
    {
        byte[] marker = endMarker.getBytes(StandardCharsets.US_ASCII);
        int matched = 0;
        while (true)
        {
            int c = next();
            if (c < 0)
            {
                return;
            }
            target.write(c);
            if (c == marker[matched])
            {
                matched++;
                if (matched == marker.length)
                {
                    return;
                }
            }
            else
            {
                matched = (c == marker[0]) ? 1 : 0;
            }
        }
    }
}
