/*
 * Source of characters for the parsers, read into a caller's buffer.
 */
package emds.epi.impl.adapter.database.parser;

import java.io.IOException;

public interface Provider {
	int read(char[] buffer,int offset,int len) throws IOException;

	void close() throws IOException;
}
