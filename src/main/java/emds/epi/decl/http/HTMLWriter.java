/*
 * Collects HTML in an in-memory StringBuilder through chainable append calls, and passes it to a
 * Writer only when writeTo is called.
 */
package emds.epi.decl.http;

import java.io.IOException;
import java.io.Writer;

public class HTMLWriter {
	private StringBuilder builder = new StringBuilder(4000);
	
	protected HTMLWriter() {
	}

	public HTMLWriter write(String text) {
		builder.append(text);
		return this;
	}
	
	/**
	 * Escapes the five HTML-special characters, e.g. a<b&c becomes a&lt;b&amp;c. The text must not
	 * be null, because its length is read.
	 */
	public HTMLWriter writeText(String text) {
		for (int i = 0, n = text.length(); i < n; i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<':
				builder.append("&lt;");
				break;
			case '>':
				builder.append("&gt;");
				break;
			case '&':
				builder.append("&amp;");
				break;
			case '"':
				builder.append("&quot;");
				break;
			case '\'':
				builder.append("&#39;");
				break;
			default:
				builder.append(c);
			}
		}
		return this;
	}

	public HTMLWriter newLine() {
		builder.append('\n');
		return this;
	}
	
	public HTMLWriter writeLine(String text) {
		builder.append(text);
		builder.append('\n');
		return this;
	}
	
	/**
	 * The buffer is not cleared, so a second call writes the same content again.
	 */
	public void writeTo(Writer writer) throws IOException {
		writer.write(builder.toString());
	}
}
