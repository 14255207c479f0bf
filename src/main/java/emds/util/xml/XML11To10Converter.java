package emds.util.xml;

import emds.epi.impl.util.XMLHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Converts character references forbidden in XML 1.0 to a valid Replacement char sequence. The
 * XML declaration is replaced from version 1.1 to 1.0. The input stream has to be buffered by an
 * BufferedReader as no internal Buffering takes place here. The XML Declaration has to begin
 * directly on the first char else the start of the declaration will not be recognized.
 */
public class XML11To10Converter {

    private static final char[] XML_START = new char[] { '<', '?', 'x', 'm', 'l' };
    private static final char[] XML_END = new char[] { '?', '>' };
    private static final char[] CDATA_START = new char[] { '<', '!', '[', 'C', 'D', 'A', 'T', 'A', '[' };
    private static final char[] CDATA_END = new char[] { ']', ']', '>' };
    private static final char[] ENTITY_START = new char[] { '&', '#' };
    private static final char ENTITY_HEX = 'x';
    private static final char ENTITY_END = ';';
    private static final char SPACE = ' ';
    /**
     * A decimal reference to code point 9670, which is 0x25C6, the same character as
     * CDATA_REPLACE.
     */
    private static final char[] ENTITY_REPLACE = new char[] { '&', '#', '9', '6', '7', '0', ';' };
    /**
     * Inside CDATA, references are not expanded, so the raw character is used there instead.
     */
    private static final char[] CDATA_REPLACE = new char[] { (char)0x25c6 };

    private char[] replaceBuffer = ENTITY_REPLACE;
    private char[] replaceBufferCData = CDATA_REPLACE;
    /**
     * This is a ring buffer. lookahedBufferSize counts free slots: 0 means full, and 256 means
     * nothing is buffered.
     */
    private char[] lookahead = new char[256];
    private int lookaheadReadPos = 0;
    private int lookaheadWritePos = 0;
    private int lookahedBufferSize = lookahead.length;
    private Reader in;
    private Writer out;

    /**
     * Creates a new XML11To10Converter object.
     * 
     * @param in
     *            XML input stream to read from.
     * @param out
     *            output stream to write to.
     * @param charSet
     *            charset of document (input and output!).
     * 
     * @throws UnsupportedEncodingException
     *             if the given charset is not supported.
     */
    public XML11To10Converter(InputStream in, OutputStream out, String charSet)
            throws UnsupportedEncodingException {
        // The same charset is used for reading and writing. The encoding named in the declaration
        // is not consulted.
        this.in = new InputStreamReader(in, charSet);
        this.out = new OutputStreamWriter(out, charSet);
    }

    /**
     * Sets a replacement char buffer for forbidden character entites. Defaults to a character
     * reference to the "BLACK DIAMOND" Character.
     * 
     * @param replaceBuffer
     *            a fixed set of replacement chars.
     */
    public void setEntityReplacement(char[] replaceBuffer) {
        this.replaceBuffer = replaceBuffer;
    }

    /**
     * Set a replacement for forbidden Characters in CDATA Sections. Defaults to the "BLACK
     * DIAMOND" Character.
     * 
     * @param replaceBufferCData
     *            replacement chars, an empty buffer strips forbidden chars.
     */
    public void setCDataReplacement(char[] replaceBufferCData) {
        this.replaceBufferCData = replaceBufferCData;
    }

    private void fillupLookahead() throws IOException {
        // Reads until every slot is filled or the source ends.
        while (lookahedBufferSize > 0) {
            int nextChar = readNextChar();
            if (nextChar < 0) {
                break;
            }
            lookahead[lookaheadWritePos] = (char)nextChar;
            lookaheadWritePos = (lookaheadWritePos + 1) % lookahead.length;
            lookahedBufferSize--;
        }
    }

    protected int readNextChar() throws IOException {
        return in.read();
    }

    /**
     * Returns the current token to consume or 0 if no more token are left.
     * 
     * @return the current token to consume or 0 if no more token are left.
     */
    public char currentToken() {
        // All slots free means input is exhausted. The char 0 is the end marker for every loop, so
        // a U+0000 in the input also ends processing.
        if (lookahedBufferSize == lookahead.length) {
            return 0; // EOF
        }
        return lookahead[lookaheadReadPos];
    }

    /**
     * Lookahead at given position. Takes care that we stay in valid part of lookahead window.
     * Further tokens return 0.
     * 
     * @param pos
     *            position to look for resulting token.
     * @return the token from position or 0 if no more tokens are left.
     */
    public char lookahead(int pos) {
        // Positions at or beyond the buffered count (256 minus free slots) return 0.
        if (pos >= lookahead.length - lookahedBufferSize) {
            return 0; // EOF
        }
        return lookahead[(lookaheadReadPos + pos) % lookahead.length];
    }

    /**
     * Consume token and advance lookahead.
     * 
     * @throws IOException
     *             if stream can't be refilled.
     */
    private void consumeToken() throws IOException {
        // Each consume frees one slot and refills it at once. This keeps the window full, so
        // sequences of up to 9 chars (CDATA_START) can be matched.
        lookaheadReadPos = (lookaheadReadPos + 1) % lookahead.length; // current token read
        lookahedBufferSize++;
        fillupLookahead();
    }

    private void emitBufferSequence(char[] buffer, int max) throws IOException {
        for (int i = 0; i < max; i++) {
            emitChar(buffer[i]);
        }
    }

    private void emitBufferSequence(char[] buffer) throws IOException {
        emitBufferSequence(buffer, buffer.length);
    }

    protected void emitChar(char data) throws IOException {
        out.write(data);
    }

    private void skipSpace() throws IOException {
        // Only ' ' counts as a separator in the declaration. Tabs and newlines become part of a
        // token.
        while (currentToken() == SPACE) {
            emitChar(SPACE);
            consumeToken();
        }
    }

    /**
     * Returns one whitespace-free token such as version="1.1", stopping before "?>".
     */
    private String readAttributeForXMLDecl() throws IOException  {
        String value = "";
        skipSpace();
        while (currentToken() > 0 && currentToken() != SPACE) {
            if (checkSequence(XML_END)) {
                return value;
            }
            value += currentToken();
            consumeToken();
        }
        return value;
    }

    private boolean checkSequence(char[] sequence) throws IOException  {
        for (int i = 0; i < sequence.length; i++) {
            if (lookahead(i) != sequence[i]) {
                return false;
            }
        }
        return true;
    }

    private void consumeAndEmit(int size) throws IOException {
        for (int i = 0; i < size; i++) {
            emitChar(currentToken());
            consumeToken();
        }
    }

    private void consume(int size) throws IOException {
        for (int i = 0; i < size; i++) {
            consumeToken();
        }
    }

    private void parseXMLDeclaration() throws IOException {
        consumeAndEmit(XML_START.length);
        while (currentToken() > 0) {
            if (checkSequence(XML_END)) {
                break;
            } else {
                String attribute = readAttributeForXMLDecl();
                if (attribute.startsWith("version")) {
                    // The token is rewritten only when it starts with "version". version="1.1"
                    // becomes version="1.0", but with spaces around '=' the value is a separate
                    // token and stays as it is.
                    emitBufferSequence(attribute.replace("1.1", "1.0").toCharArray());
                } else {
                    emitBufferSequence(attribute.toCharArray());
                }
                skipSpace();
            }
        }
        // "?>" is emitted only if present. At end of input nothing is appended.
        if (checkSequence(XML_END)) {
            consumeAndEmit(XML_END.length);
        }
    }

    private void parseCDataSection() throws IOException {
        consumeAndEmit(CDATA_START.length);
        while (currentToken() > 0) {
            if (checkSequence(CDATA_END)) {
                break;
            }
            // Each invalid character is replaced separately. An empty replacement buffer drops it.
            if (XMLHelper.isValidXMLChar(currentToken())) {
                emitChar(currentToken());
            } else {
                emitBufferSequence(replaceBufferCData);
            }
            consumeToken();
        }
        if (checkSequence(CDATA_END)) {
            consumeAndEmit(CDATA_END.length);
        }
    }

    /**
     * Main method for parsing the XML Document.
     * 
     * @throws IOException
     *             if any IO Exception occurs
     */
    public void convertXMLDocument() throws IOException {
        // Read initial entry of lookahead
        fillupLookahead();

        // Check XML declaration
        if (checkSequence(XML_START)) {
            parseXMLDeclaration();
        }
        while (currentToken() > 0) {
            if (checkSequence(ENTITY_START)) {
                convertCharachterReference();
                continue;
            }
            if (checkSequence(CDATA_START)) {
                parseCDataSection();
                continue;
            }
            // Raw characters outside CDATA pass through unchecked. Only character references and
            // CDATA content are converted.
            emitChar(currentToken());
            consumeToken();
        }
        // Flushes the writer's encoder buffer. Neither stream is closed.
        out.flush();
    }

    /**
     * Convert forbidden Character entities to a valid char sequence from replacements and pass on
     * the remaining content.
     * 
     * @throws IOException
     *             if any IO Exception occurs
     * 
     */
    public void convertCharachterReference() throws IOException {
        // Digits beyond 32 are still consumed, but the reference is then replaced as a whole.
        char[] entityData = new char[32]; // maximum length for character entity
        int pos = 0;
        int bias = 10;
        boolean tooLong = false;

        // Consume entity start
        consume(ENTITY_START.length);

        // Look for hex or int
        if (currentToken() == ENTITY_HEX) {
            // Only lowercase 'x' selects hex. "&#X41;" fails the decimal parse and is replaced.
            bias = 16;
            consumeToken();
        }

        // Read entity data
        while (currentToken() > 0 && currentToken() != ENTITY_END) {
            if (pos < entityData.length) {
                entityData[pos++] = currentToken();
            } else {
                tooLong = true;
            }
            consumeToken();
        }
        // Skip entity end
        if (currentToken() == ENTITY_END) {
            consumeToken();
        }

        // Parse for integer and compare with valid values
        boolean parsed = false;
        int value = 0;
        if (!tooLong) {
            try {
                // parseInt also accepts a leading sign. Non-digits for the radix fall into the
                // catch and lead to replacement.
                value = Integer.parseInt(new String(entityData, 0, pos), bias);
                parsed = true;
            } catch (NumberFormatException e) {
                parsed = false;
            }
        }
        // Values at 0x10000 or above do not fit in one char, so they are only range-checked. For
        // example, 0x1F600 is kept and 0x110000 is replaced.
        if (parsed && (value >= 0x10000 ? value <= 0x10FFFF : XMLHelper.isValidXMLChar((char)value))) {
            emitBufferSequence(ENTITY_START);
            if (bias == 16) {
                emitChar(ENTITY_HEX);
            }
            // The digits are re-emitted as read, so leading zeros and hex case are preserved.
            emitBufferSequence(entityData, pos);
            // ';' is written even when the input reference ended without one.
            emitChar(';');
        } else {
            // Emit for non valid characters a defined replacement string
            emitBufferSequence(replaceBuffer);
        }
    }
}
