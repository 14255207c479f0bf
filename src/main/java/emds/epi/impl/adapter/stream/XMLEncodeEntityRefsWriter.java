package emds.epi.impl.adapter.stream;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes content to a {@link Writer}, encoding control characters and all characters from 0x7F upwards as XML
 * character references, e.g. &amp;#xA0;. Tab, newline and carriage return are written unchanged.
 */
public class XMLEncodeEntityRefsWriter extends FilterWriter {

	/**
	 * Indexed directly by character value for c below 0x20. Entries 0x9, 0xA and 0xD are not used,
	 * because the switch writes those characters unchanged.
	 */
	private final static String[] ESCAPES = { "&#x0;", "&#x1;", "&#x2;", "&#x3;", "&#x4;", "&#x5;", "&#x6;", "&#x7;", "&#x8;", "&#x9;", "&#xA;", "&#xB;", "&#xC;", "&#xD;", "&#xE;", "&#xF;", "&#x10;", "&#x11;", "&#x12;", "&#x13;", "&#x14;", "&#x15;", "&#x16;", "&#x17;", "&#x18;", "&#x19;", "&#x1A;", "&#x1B;", "&#x1C;", "&#x1D;", "&#x1E;", "&#x1F;", "&#xF0;" };

	/**
	 * Holds a pending high surrogate; 0 means none is pending.
	 */
	private char highSurrogate;

	public XMLEncodeEntityRefsWriter(Writer out) {
		super(out);
	}

	/**
	 * Append the XML-encoded character value of the character value <code>c</code> to the {@link Appendable}
	 * <code>target</code>.
	 * @param c the character value to be encoded
	 * @param target the output
	 * @throws IOException
	 */
	public static void appendTo(int c, Appendable target) throws IOException {
		// For example, 0x1 becomes "&#x1;" while a tab is passed through.
		if (c < 0x20) { // first of all, control characters
			switch (c) {
			case 0x9: // fall through
			case 0xA: // fall through
			case 0xD:
				target.append((char) c);
				return;
			default:
				target.append(ESCAPES[c]);
				return;
			}
		}
		// This branch is needed because 0x7F lies below the 0x80 check. For example, 0x85 becomes
		// "&#x85;".
		if ((c >= 0x7F) && (c <= 0xA0)) {
			// DEL and the C1 control characters
			target.append("&#x" + Integer.toHexString(c).toUpperCase() + ";");
			return;
		}
		// everything else from 0x80 upwards
		if (c >= 0x80) {
			// Hex digits are upper case. For example, 0xE9 becomes "&#xE9;" and 0x1F600 becomes
			// "&#x1F600;".
			target.append("&#x" + Integer.toHexString(c).toUpperCase() + ";");
			return;
		}
		target.append((char) c);
	}

	/**
	 * @see java.io.Writer#write(int)
	 */
	@Override
	public void write(int c) throws IOException {
		// The high surrogate is held back and nothing is written until the next char arrives.
		if (Character.isHighSurrogate((char) c)) { // the pair is written as one character reference
			highSurrogate = (char) c;
			return;
		}
		if (highSurrogate != 0) {
			c = Character.isLowSurrogate((char) c) ? Character.toCodePoint(highSurrogate, (char) c) : c;
			highSurrogate = 0;
		}
		appendTo(c, out);
	}

	/**
	 * @see java.io.Writer#write(java.lang.String)
	 */
	@Override
	public void write(String str) throws IOException {
		// Every bulk write goes through write(int) one char at a time. Because surrogate state is
		// kept per instance, a pair split across calls still combines.
		for (int i = 0; i < str.length(); i++) {
			write(str.charAt(i));
		}
	}

	/**
	 * @see java.io.Writer#write(char[])
	 */
	@Override
	public void write(char[] cbuf) throws IOException {
		for (int i = 0; i < cbuf.length; i++) {
			write(cbuf[i]);
		}
	}

	/**
	 * @see java.io.Writer#write(java.lang.String, int, int)
	 */
	@Override
	public void write(String str, int off, int len) throws IOException {
		for (int i = 0; i < len; i++) {
			write(str.charAt(i + off));
		}
	}

	/**
	 * @see java.io.Writer#write(char[], int, int)
	 */
	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		for (int i = 0; i < len; i++) {
			write(cbuf[i + off]);
		}
	}

}
