package emds.util.xml;

import java.io.IOException;
import java.io.InputStream;

/**
 * Pre-Processing InputStream, which rewrites the XML declaration of a document from version 1.0
 * to 1.1 on-the-fly. The InputStream can be directly used to read the XML Document with an XML
 * 1.1 Parser for example. The input stream uses own buffer. Usage of a buffered reader is
 * needles.
 */
public class XML10To11Stream extends InputStream {

    /**
     * The declaration must start at byte 0; only the first 256 buffered bytes are ever examined or
     * rewritten.
     */
    private static final byte[] XML_START = new byte[] { '<', '?', 'x', 'm', 'l' };
    private static final byte[] XML_END = new byte[] { '?', '>' };
    private static final byte[] XML_VERSION = new byte[] { 'v', 'e', 'r', 's', 'i', 'o', 'n' };
    private static final byte[] XML_VER_PREFIX = new byte[] { '1', '.', '0' };

    /**
     * Holds the whole prefix that the constructor reads ahead. Bytes past it are streamed straight
     * from the source unchanged.
     */
    private byte[] lookahead = new byte[256];
    private int lookaheadReadPos = 0;
    private int preFetchSize = 0;
    private int preFetchRead = 0;
    private InputStream in;
    private boolean replacedVersionTag = false;

    /**
     * Creates a new XML10To11Stream object. Prepares the first fill-up of the internal buffer.
     * 
     * @param in
     *            the raw data input stream to read from.
     * @throws IOException
     *             if the initial lookahead check fails
     */
    public XML10To11Stream(InputStream in) throws IOException {
        this.in = in;
        // The buffer is filled before parsing, so the rewrite is done before the first read()
        // call.
        fillupBuffer();
        if (checkSequence(XML_START)) {
            parseXMLDeclaration();
        }
    }

    @Override
    public int read() throws IOException {
        if (preFetchRead < preFetchSize) {
            // Masking turns signed bytes of 0x80 and above into 128..255, so they are not mistaken
            // for the -1 end-of-stream value.
            return lookahead[preFetchRead++] & 0xFF;
        } else {
            // Prefetch buffer partly deliverend, read directly from source
            return in.read();
        }
    }

    /**
     * Initial prefetching of pre-buffer.
     * 
     * @throws IOException
     */
    private void fillupBuffer() throws IOException {
        while (preFetchSize < lookahead.length) {
            int nextChar = readNextChar();
            if (nextChar < 0) {
                break;
            }
            lookahead[preFetchSize++] = (byte)nextChar;
        }
    }

    private int readNextChar() throws IOException {
        return in.read();
    }

    /**
     * The parse position is separate from preFetchRead. Parsing only moves this cursor and never
     * consumes bytes that read() still has to deliver.
     */
    private int currentToken() {
        if (lookaheadReadPos >= preFetchSize) {
            return -1;
        }
        return lookahead[lookaheadReadPos];
    }

    private int lookahead(int pos) {
        if (lookaheadReadPos + pos >= preFetchSize) {
            return -1;
        }
        return lookahead[lookaheadReadPos + pos];
    }

    private void consumeToken() throws IOException {
        lookaheadReadPos++;
    }

    private void consumeToken(int size) throws IOException {
        lookaheadReadPos += size;
    }

    /**
     * This overwrites a buffered byte in place, so read() later returns the changed value.
     */
    public void replaceLookahead(int pos, byte value) {
        lookahead[(lookaheadReadPos + pos) % lookahead.length] = value;
    }

    private boolean checkSequence(byte[] sequence) throws IOException {
        for (int i = 0; i < sequence.length; i++) {
            if (lookahead(i) != sequence[i]) {
                return false;
            }
        }
        return true;
    }

    private void parseXMLDeclaration() throws IOException {
        while (currentToken() >= 0) {
            // The search stops at "?>", so a version-like text after the declaration is never
            // touched.
            if (checkSequence(XML_END)) {
                return;
            }
            if (checkSequence(XML_VERSION)) {
                consumeToken(XML_VERSION.length);
                // The value "1.0" must appear within 20 bytes after "version". If it does not,
                // scanning continues without a change.
                for (int i = 0; i < 20; i++) {
                    if (checkSequence(XML_VER_PREFIX)) {
                        // Only the last digit is overwritten, so "1.0" becomes "1.1" and the
                        // stream length stays the same.
                        replaceLookahead(XML_VER_PREFIX.length - 1, (byte)'1');
                        replacedVersionTag = true;
                        return;
                    } else {
                        consumeToken();
                    }
                }
            }
            consumeToken();
        }
    }

    public boolean hasReplacedVersionTag() {
        return replacedVersionTag;
    }

}
